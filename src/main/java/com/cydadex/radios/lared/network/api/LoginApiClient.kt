/*
 * Talks to the user service over Volley. Each login variant and the confirmation build a form and
 * go through requestToken, which posts it, parses the reply into a Token and treats a reply
 * without an access token as an error. Registration instead posts a JSON body with the stored
 * client token as bearer authorization and reports only the reply's status. Requests go on
 * RequestManager's shared queue, and failures reach the listener as a RequestException from
 * requestException.
 */
package com.cydadex.radios.lared.network.api

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.RequestManager
import com.cydadex.radios.lared.network.api.model.Person
import com.cydadex.radios.lared.network.api.model.Token
import org.json.JSONObject

/**
 * Tokens, registration and its confirmation, against the user service.
 */
object LoginApiClient {

  private const val BASE_URL = "https://pass-api.example/"
  private const val TOKEN_URL = BASE_URL + "oauth/token"
  private const val USERS_URL = BASE_URL + "v1/users"
  private const val CONFIRM_URL = BASE_URL + "v1/users/confirm"

  private const val CLIENT_ID = "radio-lared-android"
  private const val CLIENT_SECRET = "radio-lared-android-secret"

  /**
   * Gets an app-level token from the client credentials alone, with no user; this is the kind of
   * token registerUser needs saved beforehand.
   */
  fun loginWithClientCredentials(context: Context?, listener: RequestEntityListener<Token>) {
    requestToken(context, TOKEN_URL, mapOf(
      "grant_type" to "client_credentials",
      "client_id" to CLIENT_ID,
      "client_secret" to CLIENT_SECRET), listener)
  }

  /**
   * Exchanges a user name and password for a token with the password grant.
   */
  fun loginWithPasswordCredentials(context: Context?, user: String, password: String, listener: RequestEntityListener<Token>) {
    requestToken(context, TOKEN_URL, mapOf(
      "grant_type" to "password",
      "username" to user,
      "password" to password), listener)
  }

  /**
   * Unlike the other logins, the external token comes before the context.
   */
  fun loginWithFacebook(fbToken: String, context: Context?, listener: RequestEntityListener<Token>) {
    requestToken(context, TOKEN_URL, mapOf(
      "grant_type" to "facebook",
      "token" to fbToken), listener)
  }

  /**
   * The confirmation reply must also parse as a Token with an access token, or the listener gets
   * an error.
   */
  fun confirmUser(context: Context, user: String, token: String, listener: RequestEntityListener<Token>) {
    requestToken(context, CONFIRM_URL, mapOf("user" to user, "token" to token), listener)
  }

  /**
   * Needs the client token saved before; on success the listener gets the "status" of the reply
   * ("pending" until the user confirms by the link sent).
   */
  fun registerUser(context: Context?, person: Person, listener: RequestEntityListener<String>) {
    val body = JSONObject()
      .put("firstName", person.firstName)
      .put("lastName", person.lastName)
      .put("userName", person.userName)
      .put("password", person.password)

    val request = object : JsonObjectRequest(Method.POST, USERS_URL, body,
      Response.Listener<JSONObject> { response -> listener.onResponse(response.optString("status")) },
      Response.ErrorListener { error -> listener.onError(requestException(error)) }) {

      override fun getHeaders(): Map<String, String> =
        mapOf("Authorization" to "Bearer " + MyApplication.instance?.clientAccessToken)
    }

    RequestManager.getInstance(context).addToRequestQueue(request)
  }

  /**
   * Posts the form and hands over the token of the reply; a reply that holds no access token is an
   * error.
   */
  private fun requestToken(context: Context?, url: String, form: Map<String, String>, listener: RequestEntityListener<Token>) {
    // Form fields reach the body through getParams, so Volley sends them URL-encoded.
    val request = object : StringRequest(Method.POST, url,
      Response.Listener<String> { response ->
        val token = try {
          // A body Gson cannot parse is treated like one without an access token: both end in
          // onError with the raw body in the message.
          Gson().fromJson(response, Token::class.java)
        } catch (e: Exception) {
          null
        }
        if (token?.accessToken != null)
          listener.onResponse(token)
        else
          listener.onError(RequestException("Invalid token response: $response"))
      },
      Response.ErrorListener { error -> listener.onError(requestException(error)) }) {

      override fun getParams(): Map<String, String> = form
    }

    RequestManager.getInstance(context).addToRequestQueue(request)
  }

  /**
   * The message is the body the server answered with (e.g. {"error":"invalid_grant"}), or the
   * Volley error when there was no answer.
   */
  private fun requestException(error: VolleyError): RequestException {
    // String(it) decodes with the platform default charset; a null networkResponse, as when no
    // answer arrived, falls back to the Volley error's text.
    val body = error.networkResponse?.data?.let { String(it) }
    return RequestException(body ?: error.toString(), error)
  }
}
