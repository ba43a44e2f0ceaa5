/*
 * Works out which audio stream the player should use, and separately fetches the current show.
 * getCorrectStreamingData first asks IsLocalApiClient whether the device is local, then loads a
 * streaming config and uses either its root object or its notArgentina section. Depending on the
 * chosen section's tipo, the stream URL is read directly from that section or fetched by a further
 * request to an edge service, so a success takes either two or three chained requests.
 * getCurrentShow is independent and maps the whole current-show reply into a Program.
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
import com.cydadex.radios.lared.network.api.model.Program;
import com.cydadex.radios.lared.network.api.model.Streaming;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveNowApiClient {

    private static final String TAG = LiveNowApiClient.class.getSimpleName();

    /**
     * Names the config section that is used when the device is not local.
     */
    private static final String NOT_ARGENTINA_KEY = "notArgentina";

    /**
     * The same schedule endpoint that GuideApiClient uses, with an actual=true query; the whole
     * reply is mapped to one Program.
     */
    private static final String CURRENT_SHOW = "https://api.radio-network.example/services/grilla/laRed?actual=true";



    /**
     * The local check must finish first, because its answer decides which config section
     * getStreamingData reads.
     */
    public static void getCorrectStreamingData(final Context context, final RequestEntityListener<Streaming> listener) {

        IsLocalApiClient.isLocal(context, new RequestEntityListener<Boolean>() {
            @Override
            public void onResponse(Boolean isLocal) {
                getStreamingData(context, listener, isLocal);
            }

            @Override
            public void onError(RequestException exception) {
                listener.onError(exception);
            }
        });
    }

    private static void getStreamingData(final Context context, final RequestEntityListener<Streaming> listener, final boolean isLocal) {
        JsonObjectRequest req = new JsonObjectRequest("https://static.radio-network.example/lared/data/streaming.json", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final JSONObject requestedInfo;
                            if (!isLocal) {
                                // getJSONObject throws if the notArgentina section is absent,
                                // which is reported as an invalid-format error instead of falling
                                // back to the root.
                                requestedInfo = response.getJSONObject(NOT_ARGENTINA_KEY);
                            } else {
                                // For local devices the root object serves as the section, so its
                                // tipo and URL keys sit at the top level.
                                requestedInfo = response;
                            }
                            final Streaming streamingData = new Streaming();
                            streamingData.setType(requestedInfo.getString("tipo"));
                            // The pre-roll URL is read from the root even when the notArgentina
                            // section is in use, and it is required in both cases.
                            streamingData.setPreRollLiveUrl(response.getString("preroll-live"));
                            // Contact data is optional, but once it is present both phoneNumber
                            // and messageText must exist or parsing fails.
                            if (requestedInfo.has("contactData")) {
                                JSONObject contactDataObject = requestedInfo.getJSONObject("contactData");
                                streamingData.setPhoneNumber(contactDataObject.getString("phoneNumber"));
                                streamingData.setMessageText(contactDataObject.getString("messageText"));
                            }
                            // For tipo edge, the section's edge value is a URL whose reply holds
                            // publishPoints, and its hls entry becomes the stream URL; in this
                            // case the listener is called only from the nested request.
                            if (streamingData.getType().equalsIgnoreCase("edge") && !streamingData.getType().equalsIgnoreCase("icecast")) {
                                JsonObjectRequest req = new JsonObjectRequest(requestedInfo.getString("edge"), null,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    JSONObject publishPoints = response.getJSONObject("publishPoints");
                                                    streamingData.setUrl(publishPoints.getString("hls"));
                                                    listener.onResponse(streamingData);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    listener.onError(new RequestException("Invalid response format"));
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                listener.onError(new RequestException(error));
                                            }
                                        }
                                );

                                Log.d(TAG, "API Request: " + req.getUrl());
                                RequestManager.getInstance(context).addToRequestQueue(req);
                            } else {
                                // Otherwise tipo names the key that holds the URL: for example,
                                // tipo "icecast" reads the section's "icecast" value.
                                streamingData.setUrl(requestedInfo.getString(streamingData.getType()));
                                listener.onResponse(streamingData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing required key anywhere in the config ends up here as one
                            // generic format error.
                            listener.onError(new RequestException("Invalid response format"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(new RequestException(error));
                    }
                }
        );

        Log.d(TAG, "API Request: " + req.getUrl());
        RequestManager.getInstance(context).addToRequestQueue(req);

    }

    /**
     * Unlike GuideApiClient.getCurrentShow, this maps the whole reply to Program, and any mapping
     * failure is reported as an invalid-format error.
     */
    public static void getCurrentShow(Context context, final RequestEntityListener<Program> listener) {

        JsonObjectRequest req = new JsonObjectRequest(CURRENT_SHOW, null,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        final Program program = new Gson().fromJson(response.toString(), Program.class);
                        listener.onResponse(program);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(new RequestException("Invalid response format"));
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onError(new RequestException(error));
                }
            }
        );
        RequestManager.getInstance(context).addToRequestQueue(req);
    }

}
