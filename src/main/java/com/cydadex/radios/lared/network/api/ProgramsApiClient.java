/*
 * Loads the program list from one fixed page of the article API and maps each entry to a Program.
 * getPrograms builds the URL with a size of 50 and sends a GET JsonObjectRequest through
 * RequestManager. In the success callback it reads the array under the 254 object and copies an
 * id, trimmed title, caption, date, two image URLs and a group id into each Program. The listener
 * gets the full list through onResponse, or gets onError if Volley fails or any expected field is
 * missing.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydadex.radios.lared.network.RequestEntityListListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestManager;
import com.cydadex.radios.lared.network.api.model.Program;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramsApiClient {
    private static final String TAG = ProgramsApiClient.class.getSimpleName();

    /**
     * 254 appears both here in the path and as the key read from the reply, so the two must stay
     * in step.
     */
    private static final String PROGRAMS_URI = "2.0/public/articles/page/254";
    /**
     * No page parameter is ever sent, so the URL is the base plus
     * 2.0/public/articles/page/254?size=50.
     */
    private static final int DEFAULT_PROGRAMS_LIMIT = 50;

    public static void getPrograms(final Context context, final RequestEntityListListener<Program> listener) {
        Uri.Builder builder = Uri.parse("https://static.radio-api.example/lared/" + PROGRAMS_URI)
                .buildUpon();
        builder.appendQueryParameter("size", String.valueOf(DEFAULT_PROGRAMS_LIMIT));
        String url = builder.build().toString();
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        Log.d(TAG, "API Response: " + json.toString());
                        List<Program> programList = new ArrayList<Program>();
                        try {
                            // getJSONObject and getJSONArray throw when the 254 object or its
                            // newsArticles array is missing, so the caller gets onError rather
                            // than an empty list.
                            JSONArray programs = json.getJSONObject("254").getJSONArray("newsArticles");
                            for (int i = 0; i < programs.length(); i++) {
                                JSONObject article = programs.getJSONObject(i);
                                Program program = new Program();
                                program.setId(article.getString("id"));
                                // Only the title is trimmed; the other strings are stored as
                                // received.
                                program.setTitle(article.getString("title").trim());
                                program.setSubtitle(article.getString("caption"));
                                program.setTime(article.getString("publicationDate"));
                                JSONArray thumbnails = article.getJSONArray("thumbnails");
                                for (int j = 0; j < thumbnails.length(); j++) {
                                    String thumbnailType = thumbnails.getJSONObject(j).getJSONObject("type").getString("type");
                                    if (thumbnailType.equals("imagen")) {
                                        JSONArray thumbnailFiles = thumbnails.getJSONObject(j).getJSONArray("files");
                                        for (int k = 0; k < thumbnailFiles.length(); k++) {
                                            String size = thumbnailFiles.getJSONObject(k).getString("size");
                                            // The first check ignores case and the second doesn't,
                                            // so a file sized "cuadrada grande" sets the
                                            // thumbnail, but one sized "grande" would not set the
                                            // image. Later matches overwrite earlier ones.
                                            if (size.equalsIgnoreCase("Cuadrada Grande")) {
                                                program.setThumbUrl(thumbnailFiles.getJSONObject(k).getString("url"));
                                            }
                                            if (size.equals("Grande")) {
                                                program.setImageUrl(thumbnailFiles.getJSONObject(k).getString("url"));
                                            }
                                        }
                                    }
                                }
                                JSONArray programGroups = article.getJSONArray("groups");
                                for (int x = 0; x < programGroups.length(); x++) {
                                    // Groups are matched on 18 here rather than 16, and the
                                    // group's id, not its descripcion, becomes programId. The last
                                    // matching group wins, and getString returns a numeric id as
                                    // text.
                                    if (programGroups.getJSONObject(x).getInt("id_tipo_agrupador") == 18) {
                                        program.setProgramId(programGroups.getJSONObject(x).getString("id"));
                                    }
                                }
                                programList.add(program);
                            }
                        } catch (JSONException e) {
                            // The listener gets onError alone, not the programs parsed before the
                            // failure.
                            listener.onError(new RequestException("Invalid response format"));
                            e.printStackTrace();
                            return;
                        }
                        // Reached only after every article has parsed; an empty newsArticles array
                        // gives an empty list.
                        listener.onResponse(programList);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures that Volley reports, such as network errors, are wrapped in
                        // RequestException.
                        listener.onError(new RequestException(error));
                    }
                });
        Log.d(TAG, "API Request: " + request.getUrl());
        // Nothing is sent until this call hands the request to RequestManager.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

}
