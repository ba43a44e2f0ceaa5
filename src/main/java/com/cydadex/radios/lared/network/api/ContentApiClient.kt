/*
 * Fetches home, program, content-group, single-content and slider data from a remote API through
 * Volley, and turns the JSON into Content or Slider objects with Gson before handing them to
 * listener callbacks. Each fetch builds its URL from a string resource and a fixed base URL, sends
 * a Bearer header read from the application's client access token, and adds the request to
 * RequestManager's queue. A 401 (with a listener and refreshToken true) goes through a
 * checkResponse overload into one shared checkResponse. That method logs in with client
 * credentials, saves the new token and runs the same fetch again with refreshToken false, so each
 * original call retries at most once.
 */
package com.cydadex.radios.lared.network.api

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.RequestEntityListListener
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.RequestManager
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.Slider
import com.cydadex.radios.lared.network.api.model.Token
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A stateless singleton. The only shared state it uses is the application's client access token,
 * which the header code reads, and the RequestManager queue.
 */
object ContentApiClient {

  /**
   * An HTTP status that triggers a client token refresh followed by one re-issue of the failed
   * request; a 401 to the re-issued request goes to the listener's onError.
   */
  val UNAUTHORIZED_RESPONSE = 401

  /**
   * Values compared against JSON "type" fields. CONTENT matches the wrapper objects in getHome and
   * getProgram, RAIL and SLIDER match the content nested inside them, and PROGRAM filters
   * getPrograms.
   */
  val TYPE_PROGRAM = "PROGRAM"
  val TYPE_RAIL = "RAIL"
  val TYPE_SLIDER = "SLIDER"
  val TYPE_CONTENT = "CONTENT"
  /**
   * Formatted into the program-list, content-group, content and slider URLs, but not into the home
   * or program-item URLs.
   */
  val AR_COUNTRY = "AR"

  private val REQUEST_HOME = "getHome"
  private val REQUEST_CONTENT_GROUP = "getContentGroup"
  private val REQUEST_CONTENT = "getContent"


  /**
   * The home URL takes only the base URL as its format argument. With a null context the URL is
   * null as well.
   */
  fun getHome(context: Context?, listener: RequestEntityListListener<Content>?, refreshToken: Boolean = true) {
    val requestUrl = context?.getString(R.string.home_url, "https://pass-api.example/")

    val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(
      Method.GET, requestUrl, null,
      object : Response.Listener<JSONObject> {
        // Keeps only wrappers of type CONTENT whose nested "content" parses to type RAIL or
        // SLIDER. For example, [{type:CONTENT,content:{type:RAIL}},
        // {type:CONTENT,content:{type:PROGRAM}}, {type:BANNER}] gives a list of one. A response
        // with no "elements" key delivers an empty list, not an error.
        override fun onResponse(response: JSONObject) {
          val elements = ArrayList<Content>()

          if (response.has("elements")) {

            // A JSONException ends the loop early. The items added before it are still delivered,
            // because the listener call sits outside the try.
            try {
              val jsonArray = response.getJSONArray("elements")
              val length = jsonArray.length()

              for (i in 0 until length) {
                val jsonObject = jsonArray.getJSONObject(i)
                if (jsonObject.has("type")
                  && jsonObject.getString("type") == TYPE_CONTENT
                ) {

                  if (jsonObject.has("content")) {
                    val jsonObjectContent = jsonObject.getJSONObject("content")
                    val gson = Gson()
                    val element =
                      gson.fromJson(jsonObjectContent.toString(), Content::class.java)

                    // If the parsed Content has no type, the comparison is false and the element
                    // is dropped.
                    if (element.type == TYPE_RAIL
                      || element.type == TYPE_SLIDER
                    ) {
                      elements.add(element)
                    }
                  }
                }
              }

            } catch (e: JSONException) {
              e.printStackTrace()
            }
          }

          listener?.onResponse(elements)
        }
      },
      object : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
          // Status stays 0 when there is no network response, as with a timeout or no connection.
          // Those failures never take the refresh path.
          var status = 0
          if (error != null && error.networkResponse != null) {
            status = error.networkResponse.statusCode
            // A 401 with a listener goes to the token refresh and retry path, and the listener
            // gets its result later from the retried request. Without a listener, on a 401 to the
            // retried request, or on any other failure, onError is called at once.
            if (status == UNAUTHORIZED_RESPONSE && listener != null && refreshToken) {
              checkResponse(context, RequesType.HOME, listener)
              return
            }
          }

          // Every failure that is not retried wraps the VolleyError's text in a RequestException.
          listener?.onError(RequestException("Error getting token: $error"))
        }
      }) {

      // Headers are built when the request is sent, not when it is created. A re-issued request
      // therefore reads whatever clientAccessToken holds at that moment. If getInstance() returns
      // null, string concatenation gives "Bearer null".
      override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " +  MyApplication.getInstance()?.clientAccessToken
        return headers
      }
    }

    RequestManager.getInstance(context).addToRequestQueue(jsonRequest)
  }

  /**
   * Parses the same way as getHome, keeping only RAIL and SLIDER contents. The URL is formatted
   * with the base URL and programId, without the country code.
   */
  fun getProgram(context: Context?, programId: String, listener: RequestEntityListListener<Content>?, refreshToken: Boolean = true) {
    val requestUrl = context?.getString(R.string.program_item_url, "https://pass-api.example/", programId)

    val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(
      Method.GET, requestUrl, null,
      object : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {
          val elements = ArrayList<Content>()

          if (response.has("elements")) {

            try {
              val jsonArray = response.getJSONArray("elements")
              val length = jsonArray.length()

              for (i in 0 until length) {
                val jsonObject = jsonArray.getJSONObject(i)
                if (jsonObject.has("type")
                  && jsonObject.getString("type") == TYPE_CONTENT
                ) {

                  if (jsonObject.has("content")) {
                    val jsonObjectContent = jsonObject.getJSONObject("content")
                    val gson = Gson()
                    val element =
                      gson.fromJson(jsonObjectContent.toString(), Content::class.java)

                    if (element.type == TYPE_RAIL
                      || element.type == TYPE_SLIDER
                    ) {
                      elements.add(element)
                    }
                  }
                }
              }

            } catch (e: JSONException) {
              e.printStackTrace()
            }
          }

          listener?.onResponse(elements)
        }
      },
      object : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
          var status = 0
          if (error != null && error.networkResponse != null) {
            status = error.networkResponse.statusCode
            if (status == UNAUTHORIZED_RESPONSE && listener != null && refreshToken) {
              // Passes programId along so the retry can rebuild the same program URL.
              checkResponse(context, programId, RequesType.PROGRAM_ITEM, listener)
              return
            }
          }

          listener?.onError(RequestException("Error getting token: $error"))
        }
      }) {

      override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " +  MyApplication.getInstance()?.clientAccessToken
        return headers
      }
    }

    RequestManager.getInstance(context).addToRequestQueue(jsonRequest)
  }

  /**
   * The response is a top-level JSON array. Every object becomes a Content with no type filter,
   * unlike getHome and getPrograms.
   */
  fun getContentGroup(
    context: Context?,
    id: String,
    listener: RequestEntityListListener<Content>?,
    refreshToken: Boolean = true
  ) {
    // The format arguments are, in order: the base URL, the country code and the group id.
    val requestUrl = context?.getString(R.string.content_group_url, "https://pass-api.example/", AR_COUNTRY, id)

    val jsonRequest = object : JsonArrayRequest(
      Method.GET, requestUrl, null,
      object : Response.Listener<JSONArray> {
        override fun onResponse(response: JSONArray) {
          val contentList = ArrayList<Content>()
          val gson = Gson()
          // As in the other list parsers, a JSONException delivers the items parsed so far.
          try {

            val length = response.length()
            for (i in 0 until length) {
              val jsonObject = response.getJSONObject(i)
              val element = gson.fromJson(jsonObject.toString(), Content::class.java)
              contentList.add(element)
            }

          } catch (e: JSONException) {
            e.printStackTrace()
          }

          listener?.onResponse(contentList)
        }

      },
      object : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
          var status = 0
          if (error != null && error.networkResponse != null) {
            status = error.networkResponse.statusCode
            if (status == UNAUTHORIZED_RESPONSE && listener != null && refreshToken) {
              // The (context, id) order selects the list-of-Content overload that carries an id.
              checkResponse(context, id, RequesType.CONTENT_GROUP, listener)
              return
            }
          }

          listener?.onError(RequestException("Error getting token: $error"))
        }
      }) {

      override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " +  MyApplication.getInstance()?.clientAccessToken
        return headers
      }
    }

    RequestManager.getInstance(context).addToRequestQueue(jsonRequest)
  }


  /**
   * Delivers one Content parsed from the whole response object. There is no try here, and no
   * filtering by type.
   */
  fun getContent(
    context: Context?, contentId: String,
    listener: RequestEntityListener<Content>?,
    refreshToken: Boolean = true
  ) {
    val requestUrl = context?.getString(R.string.content_url, "https://pass-api.example/", AR_COUNTRY, contentId)

    val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(
      Method.GET, requestUrl, null,
      object : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject) {

          val gson = Gson()
          val element = gson.fromJson(response.toString(), Content::class.java)
          listener?.onResponse(element)
        }
      },
      object : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
          var status = 0
          if (error != null && error.networkResponse != null) {
            status = error.networkResponse.statusCode
            if (status == UNAUTHORIZED_RESPONSE && listener != null && refreshToken) {
              // The (id, context) argument order, together with the single-entity listener type,
              // selects the overload that routes to listenerContent.
              checkResponse(contentId, context, RequesType.CONTENT, listener)
              return
            }
          }
          listener?.onError(RequestException("Error getting token: $error"))
        }
      }) {


      override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " +  MyApplication.getInstance()?.clientAccessToken
        return headers
      }
    }

    RequestManager.getInstance(context).addToRequestQueue(jsonRequest)
  }


  /**
   * Same shape as getContentGroup, but each array object is parsed as a Slider and delivered
   * through a Slider list listener.
   */
  fun getSlider(context: Context?, id: String, listener: RequestEntityListListener<Slider>?, refreshToken: Boolean = true) {
    val requestUrl = context?.getString(R.string.slider_url, "https://pass-api.example/", AR_COUNTRY, id)

    val jsonRequest: JsonArrayRequest = object : JsonArrayRequest(
      Method.GET, requestUrl, null,
      object : Response.Listener<JSONArray> {
        override fun onResponse(response: JSONArray) {

          val sliderArray = ArrayList<Slider>()
          val gson = Gson()
          try {
            val length = response.length()

            for (i in 0 until length) {
              val jsonObject = response.getJSONObject(i)
              val element = gson.fromJson(jsonObject.toString(), Slider::class.java)
              sliderArray.add(element)
            }

          } catch (e: JSONException) {
            e.printStackTrace()
          }

          listener?.onResponse(sliderArray)
        }
      },
      object : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
          var status = 0
          if (error != null && error.networkResponse != null) {
            status = error.networkResponse.statusCode
            if (status == UNAUTHORIZED_RESPONSE && listener != null && refreshToken) {
              // The id-first order picks the Slider overload. Its parameter types differ from the
              // (context, id) list overload only in order once generics are erased.
              checkResponse(id, context, RequesType.SLIDER, listener)
              return
            }
          }

          listener?.onError(RequestException("Error getting token: $error"))
        }
      }) {

      override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " +  MyApplication.getInstance()?.clientAccessToken
        return headers
      }
    }

    RequestManager.getInstance(context).addToRequestQueue(jsonRequest)
  }


  /**
   * Keeps only array entries whose parsed type is PROGRAM. For example,
   * [{type:PROGRAM},{type:RAIL}] gives a list of one.
   */
  fun getPrograms(context: Context?, listener: RequestEntityListListener<Content>?, refreshToken: Boolean = true) {

    // The URL takes the base URL and the country code but no id.
    val requestUrl = context?.getString(R.string.program_url, "https://pass-api.example/", AR_COUNTRY)

    val jsonRequest = object : JsonArrayRequest(
      Method.GET, requestUrl, null,
      object : Response.Listener<JSONArray> {
        override fun onResponse(response: JSONArray) {

          val programs = ArrayList<Content>()
          val gson = Gson()
          try {
            val length = response.length()

            for (i in 0 until length) {
              val jsonObject = response.getJSONObject(i)
              val element = gson.fromJson(jsonObject.toString(), Content::class.java)

              if (element.type == TYPE_PROGRAM) {
                programs.add(element)
              }
            }

          } catch (e: JSONException) {
            e.printStackTrace()
          }


          listener?.onResponse(programs)
        }
      },
      object : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {
          var status = 0
          if (error != null && error.networkResponse != null) {
            status = error.networkResponse.statusCode
            if (status == UNAUTHORIZED_RESPONSE && listener != null && refreshToken) {
              checkResponse(context, RequesType.PROGRAM, listener)
              return
            }
          }

          listener?.onError(RequestException("Error getting token: $error"))
        }
      }) {

      override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " +  MyApplication.getInstance()?.clientAccessToken
        return headers
      }
    }

    RequestManager.getInstance(context).addToRequestQueue(jsonRequest)
  }

  /**
   * Tells the shared checkResponse which fetch to repeat and which of its three listener slots
   * receives a login failure.
   */
  enum class RequesType {
    HOME, SLIDER, CONTENT_GROUP, CONTENT, PROGRAM, PROGRAM_ITEM

  }


  /**
   * The overload for id-less fetches (HOME, PROGRAM). The id and the two listener slots that do
   * not apply are passed as null.
   */
  fun checkResponse(
    context: Context?,
    requestType: RequesType,
    listenerContents: RequestEntityListListener<Content>
  ) {
    checkResponse(context, null, requestType, listenerContents, null, null)
  }

  /**
   * The overload for list-of-Content fetches that need an id (PROGRAM_ITEM, CONTENT_GROUP).
   */
  fun checkResponse(
    context: Context?,
    id: String?,
    requestType: RequesType,
    listenerContents: RequestEntityListListener<Content>
  ) {
    checkResponse(context, id, requestType, listenerContents, null, null)
  }

  /**
   * Context and id are swapped compared with the overload above. On the JVM both listener
   * parameters erase to RequestEntityListListener, so the same order would make the two signatures
   * clash.
   */
  fun checkResponse(
    id: String?,
    context: Context?,
    requestType: RequesType,
    listenerSlider: RequestEntityListListener<Slider>
  ) {
    checkResponse(context, id, requestType, null, listenerSlider, null)
  }

  /**
   * The overload for the single-Content fetch. The listener goes into the third slot of the shared
   * checkResponse.
   */
  fun checkResponse(
    id: String?,
    context: Context?,
    requestType: RequesType,
    listenerContent: RequestEntityListener<Content>
  ) {
    checkResponse(context, id, requestType, null, null, listenerContent)
  }

  // Fetches a fresh client token, then repeats the request of the given type
  fun checkResponse(
    context: Context?, id: String?, requestType: RequesType,
    listener: RequestEntityListListener<Content>?,
    listenerSlider: RequestEntityListListener<Slider>?,
    listenerContent: RequestEntityListener<Content>?,
  ) {
    // Fetches a new client token, then re-issues the original request, which reads the token again
    // in getHeaders. The retried request does not refresh again, so another 401 reaches onError.
    LoginApiClient.loginWithClientCredentials(context, object : RequestEntityListener<Token> {
      // A failed login replaces its own exception with a generic "Request failed". The listener
      // slot chosen matches the one the overload filled for that request type.
      override fun onError(exception: RequestException) {
        val requestException = RequestException("Request failed")
        when(requestType) {
          RequesType.HOME -> listener?.onError(requestException)
          RequesType.PROGRAM -> listener?.onError(requestException)
          RequesType.CONTENT_GROUP -> listener?.onError(requestException)
          RequesType.PROGRAM_ITEM -> listener?.onError(requestException)
          RequesType.CONTENT -> listenerContent?.onError(requestException)
          RequesType.SLIDER -> listenerSlider?.onError(requestException)
          else -> {}
        }
      }

      // The token is saved before the fetch is issued again.
      override fun onResponse(entity: Token) {
        PreferencesManager.saveClientToken(entity)

        when(requestType) {
          RequesType.HOME -> getHome(context, listener, false)
          RequesType.PROGRAM -> getPrograms(context, listener, false)
          // These types reach this point only through overloads whose callers pass a non-null id.
          // A direct call with a null id throws NullPointerException here.
          RequesType.PROGRAM_ITEM -> getProgram(context, id!!, listener, false)
          RequesType.CONTENT_GROUP -> getContentGroup(context, id!!, listener, false)
          RequesType.CONTENT -> getContent(context, id!!, listenerContent, false)
          RequesType.SLIDER -> getSlider(context, id!!, listenerSlider, false)
          else -> {}
        }
      }
     })
  }

}
