/*
 * Asks a geolocation endpoint whether the device counts as local and passes the boolean to the
 * listener. Failures are not reported as errors: a malformed reply and a network error both
 * resolve to true, so the listener gets onResponse instead of onError.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestManager;

import org.json.JSONObject;

public class IsLocalApiClient {

    private static final String TAG = "IsLocalApiClient";

    private static final String IS_LOCAL_URL = "https://api.radio-network.example/services/geo/isLocal";


    public static void isLocal(final Context context, final RequestEntityListener<Boolean> listener) {

        JsonObjectRequest req = new JsonObjectRequest(IS_LOCAL_URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            // getBoolean also accepts the strings "true" and "false"; a missing
                            // key or any other value throws and falls through to the default
                            // below.
                            final boolean isLocal = response.getBoolean("isLocal");
                            listener.onResponse(isLocal);
                        } catch (Exception ex) {
                            listener.onResponse(true);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure also defaults to treating the device as local.
                        listener.onResponse(true);
                    }
                }
        );
        RequestManager.getInstance(context).addToRequestQueue(req);
    }
}
