/*
 * Looks up the device's public IP address from a JSON service and hands it to the listener as a
 * string. The request is queued with the application instance as context rather than a context
 * supplied by the caller.
 */
package com.cydadex.radios.lared.network.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydadex.radios.lared.MyApplication;
import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestManager;

import org.json.JSONObject;

public class IpApiClient {


    public static void getPublicIp(final RequestEntityListener<String> listener) {

        JsonObjectRequest req = new JsonObjectRequest("https://api.ipify.org/?format=json", null,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.has("ip")) {
                            // The value under "ip" is converted with toString, so a non-string
                            // value still arrives as text.
                            listener.onResponse(response.get("ip").toString());
                        }
                    } catch (Exception ex) {
                        // Every failure, whether from parsing here or from the network below, is
                        // reported with the same "no-ip" message, and the original cause is
                        // dropped.
                        listener.onError(new RequestException("no-ip"));
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onError(new RequestException("no-ip"));
                }
            }
        );
        RequestManager.getInstance(MyApplication.Companion.getInstance()).addToRequestQueue(req);
    }
}
