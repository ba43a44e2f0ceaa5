/*
 * Fetches the radio schedule from one endpoint and offers it in two shapes. getGuide walks the
 * whole JSON into per-day GuideDayItem lists, while getCurrentShow picks out only the current
 * program and maps it to a Program with Gson. Both build a JsonObjectRequest with a null body, log
 * its URL, queue it on the RequestManager singleton and report through the given listener. In
 * both, network errors are wrapped as a RequestException with the VolleyError as cause.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.cydadex.radios.lared.network.RequestEntityListListener;
import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestManager;
import com.cydadex.radios.lared.network.api.model.GuideDayItem;
import com.cydadex.radios.lared.network.api.model.GuideItem;
import com.cydadex.radios.lared.network.api.model.Program;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideApiClient {

    private static final String TAG = GuideApiClient.class.getSimpleName();


    private static final String GUIDE_NEW_URL = "https://api.radio-network.example/services/grilla/laRed";


    /**
     * Expects the reply to map day keys to objects, which in turn map start-time keys to program
     * objects. For example, {"d1":{"08:00":{"programa":"News","horafin":"10:00"}}} yields one day
     * with key d1, holding one item that starts at 08:00, is titled News and finishes at 10:00.
     */
    public static void getGuide(Context context, final RequestEntityListListener<GuideDayItem> listener) {

        JsonObjectRequest req = new JsonObjectRequest(GUIDE_NEW_URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "API Response: " + response.toString());
                        Iterator<String> keys = response.keys();
                        List<GuideDayItem> guideDayItems = new ArrayList<>();
                        try {
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Top-level values that are not JSON objects are skipped, so only
                                // object entries become days; a day object with no object children
                                // still appears, with no items.
                                if (response.get(key) instanceof JSONObject) {
                                    JSONObject dayModel = (JSONObject) response.get(key);
                                    GuideDayItem dayItem = new GuideDayItem();
                                    dayItem.setKey(key);
                                    Iterator<String> starts = dayModel.keys();
                                    while (starts.hasNext()) {
                                        String startKey = starts.next();
                                        // Slot values that are not objects are likewise skipped,
                                        // and the slot key itself is kept as the item's start
                                        // time.
                                        if (dayModel.get(startKey) instanceof JSONObject) {
                                            JSONObject itemObject = (JSONObject) dayModel.get(startKey);
                                            GuideItem guideItem = new GuideItem();
                                            guideItem.setStart(startKey);
                                            // Each field is optional: when a key is missing its
                                            // setter is not called, and that GuideItem property
                                            // keeps its default.
                                            if (itemObject.has("programa")) {
                                                guideItem.setTitle(itemObject.getString("programa"));
                                            }
                                            if (itemObject.has("horafin")) {
                                                guideItem.setFinish(itemObject.getString("horafin"));
                                            }
                                            if (itemObject.has("idAgrupador")) {
                                                guideItem.setKey(itemObject.getString("idAgrupador"));
                                            }
                                            dayItem.addItem(guideItem);
                                        }
                                    }
                                    guideDayItems.add(dayItem);
                                }
                            }
                        } catch (JSONException jsonException) {
                            // return error: invalid response format
                            listener.onError(new RequestException("Invalid response format"));
                            jsonException.printStackTrace();
                            // Returning here means the listener never also receives the partial
                            // list built before the error.
                            return;
                        }
                        // Days are delivered in the order that JSONObject.keys() yields them.
                        listener.onResponse(guideDayItems);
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
     * Requests the same full schedule as getGuide but uses only the entry under
     * Program.KEY_ACTUAL_PROGRAM.
     */
    public static void getCurrentShow(Context context, final RequestEntityListener<Program> listener) {

        JsonObjectRequest req = new JsonObjectRequest(GUIDE_NEW_URL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "API Response: " + response.toString());

                        if (response.has(Program.KEY_ACTUAL_PROGRAM)) {
                            try {
                                // The entry is turned back into a JSON string so that Gson can map
                                // it onto Program's fields.
                                String actualProgramObject = response.get(Program.KEY_ACTUAL_PROGRAM).toString();
                                Program program = new Gson().fromJson(actualProgramObject, Program.class);
                                listener.onResponse(program);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception during mapping, not only a JSON error, ends here
                                // and is passed on as the cause.
                                listener.onError(new RequestException(e));
                            }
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

}
