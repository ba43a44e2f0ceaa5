/*
 * Fetches notification options from one fixed JSON address and hands them to the caller as a
 * MyNotificationOptions object. A GET JsonObjectRequest goes through RequestManager. On success
 * the reply is turned back into text and mapped onto MyNotificationOptions by Gson. On failure,
 * Volley's error is wrapped in RequestException and passed to onError.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestManager;
import com.cydadex.radios.lared.network.api.model.MyNotificationOptions;

import org.json.JSONObject;

public class NotificationOptionsApiClient {
    private static final String TAG = NotificationOptionsApiClient.class.getSimpleName();

    /**
     * Unlike the other clients, this address takes no path parts or query parameters.
     */
    private static final String NOTIFICATION_OPTIONS_URL = "https://static.radio-api.example/notifications/options.json";

    public static void getNotificationOptions(final Context context, final RequestEntityListener<MyNotificationOptions> listener) {
        JsonObjectRequest request = new JsonObjectRequest(NOTIFICATION_OPTIONS_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        Log.d(TAG, "API Response: " + json.toString());

                        Gson gson = new Gson();
                        // By default Gson matches JSON keys to fields of the same name. Keys with
                        // no matching field are ignored, and fields with no matching key keep
                        // their defaults.
                        MyNotificationOptions notificationOptions = gson.fromJson(json.toString(), MyNotificationOptions.class);

                        listener.onResponse(notificationOptions);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(new RequestException(error));
                    }
                });

        Log.d(TAG, "API Request: " + request.getUrl());
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

}
