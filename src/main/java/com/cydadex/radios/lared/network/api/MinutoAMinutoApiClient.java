/*
 * Finds the current match and loads its details in two steps. The first request returns an array
 * of match entries, and the first entry not marked isStaging supplies a details URL plus an image,
 * an image end date and a description. A second request fetches that URL and Gson maps the reply
 * into MinutoAMinuto. The entry's values, along with datetime and referee data from the reply, are
 * then set on it before it goes to the listener. Only one entry is followed, because the loop
 * breaks after queuing its request.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestManager;
import com.cydadex.radios.lared.network.api.model.MinutoAMinuto;
import com.cydadex.radios.lared.network.api.model.Person;
import com.cydadex.radios.lared.util.TimeUtil;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinutoAMinutoApiClient {


    /**
     * Static fields shared by every call; the inner request reads its own copies, so overlapping
     * requests do not mix their values.
     */
    static String urlInfoMinutoAMinuto = "";
    static String image = "";
    static String imageEndDate = "";
    static String description = "";

    /**
     * A null or empty array is reported as onResponse(null) rather than as an error, so listeners
     * must handle a null result.
     */
    public static void getMinutoAMinuto(final Context context, final RequestEntityListener<MinutoAMinuto> listener) {


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest("https://api.radio-network.example/access-manager/matches/current",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray myData) {
                        if (myData == null || myData.length() <= 0) {
                            listener.onResponse(null);
                            return;
                        }

                        int index = 0;
                        try {
                            // Entries are examined in array order, so the first non-staging entry
                            // is the one used.
                            while (index < myData.length()) {
                                final JSONObject mamProgram = myData.getJSONObject(index);
                                // An entry without isStaging counts as not staging.
                                Boolean isStaging = false;
                                if (mamProgram.has("isStaging")) {
                                    isStaging = mamProgram.getBoolean("isStaging");
                                }

                                if (isStaging) { //if staging is true pass to next
                                    // Reaching the last index on a staging entry means no usable
                                    // entry exists, so the error is sent and the loop ends once
                                    // index passes the length. For example, three entries that are
                                    // all staging produce onError once, at index 2.
                                    if (index == myData.length() - 1) {
                                        listener.onError(new RequestException("There are not valid mam"));
                                    }
                                    index++;
                                } else {
                                    // Fields missing from this entry are empty, not the value
                                    // left by an earlier call.
                                    urlInfoMinutoAMinuto = image = imageEndDate = description = "";
                                    // The mam value is the URL for the details request below.
                                    if (mamProgram.has("mam")) {
                                        urlInfoMinutoAMinuto = mamProgram.getString("mam");
                                    }
                                    if (mamProgram.has("image")) {
                                        image = mamProgram.getString("image");
                                    }
                                    if (mamProgram.has("imageEndDate")) {
                                        imageEndDate = mamProgram.getString("imageEndDate");
                                    }
                                    if (mamProgram.has("description")) {
                                        description = mamProgram.getString("description");
                                    }


                                    // The end date is parsed before the details request is queued,
                                    // so the nested callback receives a ready Date.
                                    final Date imageEndDateFinal = TimeUtil.parseTimestamp(imageEndDate);
                                    final String imageFinal = image;
                                    final String descriptionFinal = description;
                                    // The details request reuses the caller's context and
                                    // listener, and its outcome, not this loop's, completes the
                                    // call.
                                    JsonObjectRequest req = new JsonObjectRequest(urlInfoMinutoAMinuto, null,
                                            new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject json) {
                                                    try {
                                                        Gson gson = new Gson();
                                                        // Gson fills whatever fields MinutoAMinuto declares
                                                        // from the details JSON; the setters that follow add
                                                        // to or override that result.
                                                        MinutoAMinuto minutoAMinuto = gson.fromJson(json.toString(), MinutoAMinuto.class);
                                                        minutoAMinuto.setImage(imageFinal);
                                                        minutoAMinuto.setImageEndDate(imageEndDateFinal);
                                                        // The entry's description is stored as the
                                                        // tournament here, and is read again from the entry
                                                        // below to set the description.
                                                        minutoAMinuto.setTournament(descriptionFinal);
                                                        if (minutoAMinuto == null) {
                                                            //return Error Data null
                                                            listener.onError(new RequestException("There are not valid mam"));
                                                        }
                                                        if (mamProgram.has("description")) {
                                                            String descriptionMAMCurrent = mamProgram.getString("description");
                                                            minutoAMinuto.setDescription(descriptionMAMCurrent);
                                                        }
                                                        // datetime is optional, and a failure to parse it is
                                                        // only logged, so the result is still delivered,
                                                        // just without a date.
                                                        if (json.has("datetime")) {
                                                            String dateTime = json.getString("datetime");
                                                            try {
                                                                Date dateTimeMAM = TimeUtil.parseTimestamp(dateTime);
                                                                minutoAMinuto.setDateTime(dateTimeMAM);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        // Referees come from extra.matchOfficial, an array
                                                        // that Gson maps to Person objects; if extra or
                                                        // matchOfficial is missing, referees stay unset.
                                                        if (json.has("extra")) {
                                                            JSONObject extra = json.getJSONObject("extra");
                                                            if (extra.has("matchOfficial")) {
                                                                JSONArray matchOfficial = extra.getJSONArray("matchOfficial");
                                                                Person[] referees = gson.fromJson(matchOfficial.toString(), Person[].class);
                                                                minutoAMinuto.setReferees(Arrays.asList(referees));
                                                            }
                                                        }

                                                        listener.onResponse(minutoAMinuto);
                                                    } catch (JSONException jsonException) {
                                                        // A JSON error in the details reply passes on only
                                                        // the exception's message, not the exception itself
                                                        // as a cause.
                                                        listener.onError(new RequestException(jsonException.getMessage()));
                                                    }

                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A network failure of the details request likewise
                                            // passes on only the message text.
                                            listener.onError(new RequestException(error.getMessage()));
                                        }
                                    });
                                    RequestManager.getInstance(context).addToRequestQueue(req);
                                    // Without this break the loop would not end, because index is
                                    // advanced only for staging entries.
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed array entry or a non-boolean isStaging ends the search
                            // with one generic format error.
                            listener.onError(new RequestException("Invalid response format"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure of the first request keeps the whole VolleyError as the cause,
                        // unlike the nested request.
                        listener.onError(new RequestException(error));
                    }
                }
        );

        RequestManager.getInstance(context).addToRequestQueue(jsonArrayRequest);
    }
}
