/*
 * Manages Firebase Cloud Messaging topic subscriptions through one shared instance.
 * suscribeAppTopics builds version-specific topics from ApplicationInfo, adds two fixed topics,
 * and passes each to subscribeToTopic, which starts the request and ignores its outcome.
 * getSubscribedTopics first fetches the instance token, then queries the Instance ID info endpoint
 * through the shared Volley queue. It gives the listener an iterator over the topic names, or
 * null. Every result arrives later through callbacks, never as a return value.
 */
package com.cydadex.radios.lared.network

import android.content.Context
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.util.ApplicationInfo
import org.json.JSONObject

class FirebaseController {

    /**
     * A missing version_name or version_code key skips only that topic. "platform_android" and
     * "release" are subscribed every time.
     */
    fun suscribeAppTopics(context: Context) {
        val info = ApplicationInfo.getInfo(context)
        val versionName = info["version_name"]
        val versionCode = info["version_code"]
        if (versionName != null) {
            val topic = context.getString(R.string.versionNameTopic, versionName)
            subscribeToTopic(topic)
        }
        if (versionCode != null) {
            val topic = context.getString(R.string.versionCodeTopic, versionCode)
            subscribeToTopic(topic)
        }
        subscribeToTopic("platform_android")
        subscribeToTopic("release")
    }

    /**
     * On success with a non-null body, the listener gets the topic iterator, or null when
     * rel.topics is absent or the JSON fails to parse. A failed token fetch or a Volley error
     * calls onError instead. A null response body calls neither.
     */
    fun getSubscribedTopics(context: Context?, listener: RequestEntityListener<in Iterator<String>>) {
        val instanceIdResultTask = FirebaseInstanceId.getInstance().instanceId
        // If fetching the instance ID fails, the listener gets onError.
        instanceIdResultTask.addOnCompleteListener { task: Task<InstanceIdResult> ->
            if (!task.isSuccessful) {
                listener.onError(RequestException("Error getting instance ID: " + task.exception))
                return@addOnCompleteListener
            }
            val result = task.result
            val websafeBase64 = result?.token
            val url = "https://iid.googleapis.com/iid/info/$websafeBase64?details=true"
            val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
                { response: String? ->
                    if (response != null) {
                        try {
                            val jsonResponse = JSONObject(response)
                            if (jsonResponse.has("rel") && jsonResponse.getJSONObject("rel")
                                    .has("topics")
                            ) {
                                // The topic names are the keys of rel.topics. For example,
                                // {"rel":{"topics":{"news":{}}}} yields an iterator over just
                                // "news".
                                val topics: MutableIterator<String> = jsonResponse.getJSONObject("rel")
                                    .getJSONObject("topics").keys()
                                listener.onResponse(topics)
                            } else {
                                listener.onResponse(null)
                            }
                        } catch (e: Exception) {
                            listener.onResponse(null)
                        }
                    }
                }, { error: VolleyError ->
                    error.printStackTrace()
                    // Network errors are logged and passed to the listener.
                    FirebaseCrashlytics.getInstance().log(error.toString())
                    listener.onError(RequestException(error))
                }) {
                // Supplies an empty parameter map, so no form fields are sent with the POST.
                override fun getParams(): Map<String, String> {
                    return HashMap()
                }

                @Throws(com.android.volley.AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    // Replaces the request's headers with a JSON content type and an Authorization
                    // header.
                    val headers =
                        HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    headers["Authorization"] = "key=null"
                    return headers
                }
            }
            // Queued only after the token is known, because the URL embeds it.
            RequestManager.getInstance(context).addToRequestQueue(stringRequest)
        }
    }

    /**
     * Only exceptions thrown while starting the subscription are caught. The task's own result is
     * discarded by the empty completion listener.
     */
    fun subscribeToTopic(topic: String) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener { task -> }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log(e.toString())
        }
    }

    /**
     * No catch here: an exception thrown while starting the request reaches the caller, and the
     * task's result is ignored.
     */
    fun unSuscribeFromTopic(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task -> }
    }

    companion object {
        /**
         * Created once when the companion object is initialised. getInstance returns this same
         * object every time.
         */
        private val instance = FirebaseController()

        fun getInstance() = instance
    }
}
