/*
 * Sends audio tracking data to an analytics endpoint as a JSON POST. The TrackingAudioInfo is
 * serialized with Gson, turned into a JSONObject and queued on the shared RequestManager queue.
 * The RequestListener then gets onResponse or onError once the request completes. Response parsing
 * is overridden so that an empty reply body counts as success.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestListener;
import com.cydadex.radios.lared.network.RequestManager;
import com.cydadex.radios.lared.network.api.model.TrackingAudioInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsApiClient {

    private static final String TAG = GuideApiClient.class.getSimpleName();
    private static final String ANALYTICS_URI = "http://tracker.analytics.example/track";

    public static void trackAudioInfo(final Context context, final TrackingAudioInfo trackingAudioInfo, final RequestListener listener) {

        // Gson's output is parsed again into a JSONObject because JsonObjectRequest takes its body
        // in that form.
        JSONObject mainObject = null;
        try {
            mainObject = new JSONObject(new Gson().toJson(trackingAudioInfo));
        } catch (JSONException e) {
            e.printStackTrace();
            // A serialization failure is reported through the listener, and nothing is sent.
            listener.onError(new RequestException(e));
            return;
        }

        final JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, ANALYTICS_URI, mainObject,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The reply body is ignored, so any successful parse counts as tracked,
                    // including the null produced for an empty body.
                    listener.onResponse();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onError(new RequestException(error));
                }
            }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the response's Content-Type header, so the bytes are
                    // decoded the way the server declared them.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    if (jsonString.length() == 0) {
                        // empty body: succeed without an object, keeping the cache data
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    // A non-empty body that is not a JSON object becomes a ParseError, which
                    // reaches onErrorResponse and then the listener's onError.
                    return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };

        Log.d(TAG, "API Request: (POST) " + req.getUrl());
        Log.d(TAG, "API Request Body: " + mainObject);

        // Queuing makes the call asynchronous: the method returns before either callback runs.
        RequestManager.getInstance(context).addToRequestQueue(req);



    }

}
