/*
 * Fetches news articles from a remote JSON API over Volley and turns them into News objects. Each
 * public method builds a URL on the same base address, sends a GET JsonObjectRequest through
 * RequestManager, and parses the reply inside the success callback. Results and failures reach the
 * caller only through the listener, since the methods return void and return before any reply
 * arrives. Two list methods map article summaries into a List of News. The detail method fills one
 * News with body blocks, media items, audio and a link. A JSONException anywhere in parsing drops
 * the whole reply and reports onError.
 */
package com.cydadex.radios.lared.network.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydadex.radios.lared.network.RequestEntityListListener;
import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.RequestManager;
import com.cydadex.radios.lared.network.api.model.BodyItem;
import com.cydadex.radios.lared.network.api.model.MediaItem;
import com.cydadex.radios.lared.network.api.model.News;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsApiClient {
    private static final String TAG = NewsApiClient.class.getSimpleName();

    /**
     * These path segments are joined to the base address by plain concatenation, so any id or code
     * that follows them must already be valid path text.
     */
    private static final String NEWS_DETAIL_URI = "2.0/public/articles/";
    private static final String NEWS_URI = "2.0/public/articles/page/";
    private static final String PROGRAM_NEWS_URI = "2.0/public/articles/groups/";
    /**
     * Used twice: as the last path segment of the list URL and as the key of the reply object that
     * holds newsArticles, so both uses must change together.
     */
    private static final String NEWS_URI_CODE = "267";
    /**
     * Page size used by the short overloads of getNews and getProgramNews.
     */
    private static final int DEFAULT_NEWS_LIMIT = 20;

    /**
     * Convenience overload; passing page -1 leaves the page parameter out of the URL.
     */
    public static void getNews(final Context context, int page, final RequestEntityListListener<News> listener) {
        getNews(context, DEFAULT_NEWS_LIMIT, page, listener);
    }

    /**
     * Requests one page of the general news list. With limit 20 and page 2 the URL is the base
     * plus 2.0/public/articles/page/267?page=2&size=20; with page -1 it ends in 267?size=20.
     */
    public static void getNews(final Context context, int limit, int page, final RequestEntityListListener<News> listener) {
        Uri.Builder builder = Uri.parse("https://static.radio-api.example/lared/" + NEWS_URI + NEWS_URI_CODE)
                .buildUpon();
        // -1 is the only sentinel; 0 and other negative values are sent as they are.
        if (page != -1) {
            builder.appendQueryParameter("page", String.valueOf(page));
        }
        builder.appendQueryParameter("size", String.valueOf(limit));
        String url = builder.build().toString();

        // Passing null as the body makes Volley send this request as a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        Log.d(TAG, "API Response: " + json.toString());
                        // Articles collect here and go to the listener only after the loop has
                        // finished.
                        List<News> newsList = new ArrayList<News>();

                        try {
                            // getJSONObject throws when the 267 object is absent, and that goes to
                            // onError. If the object exists but lacks newsArticles, the method
                            // only logs and then reports an empty list through onResponse.
                            if (!json.getJSONObject(NEWS_URI_CODE).has("newsArticles")) {
                                Log.d(TAG, "No value for newsArticles");
                            } else {
                                JSONArray newsArticles = json.getJSONObject(NEWS_URI_CODE).getJSONArray("newsArticles");
                                for (int i = 0; i < newsArticles.length(); i++) {
                                    JSONObject article = newsArticles.getJSONObject(i);
                                    News news = new News();
                                    // Each getString throws when its key is missing, so one
                                    // incomplete article fails the whole page.
                                    news.setId(article.getString("id"));
                                    news.setTitle(article.getString("title"));
                                    news.setSubtitle(article.getString("caption"));
                                    news.setTime(article.getString("publicationDate"));
                                    // Only thumbnails whose nested type.type is imagen are read;
                                    // the others are skipped.
                                    JSONArray thumbnails = article.getJSONArray("thumbnails");
                                    for (int j = 0; j < thumbnails.length(); j++) {
                                        String thumbnailType = thumbnails.getJSONObject(j).getJSONObject("type").getString("type");
                                        if (thumbnailType.equals("imagen")) {
                                            JSONArray thumbnailFiles = thumbnails.getJSONObject(j).getJSONArray("files");
                                            for (int k = 0; k < thumbnailFiles.length(); k++) {
                                                String size = thumbnailFiles.getJSONObject(k).getString("size");
                                                // Both checks run on every file, and a later match
                                                // overwrites an earlier one. The last Regular file
                                                // gives the thumbnail URL and the last Unico file
                                                // gives the image URL. If no file matches, that
                                                // setter is never called.
                                                if (size.equals("Regular")) {
                                                    news.setThumbUrl(thumbnailFiles.getJSONObject(k).getString("url"));
                                                }
                                                if (size.equals("Unico")) {
                                                    news.setImageUrl(thumbnailFiles.getJSONObject(k).getString("url"));
                                                }
                                            }
                                        }
                                    }
                                    JSONArray newsGroups = article.getJSONArray("groups");

                                    for (int x = 0; x < newsGroups.length(); x++) {
                                        // getInt throws when a group has no id_tipo_agrupador or
                                        // holds a value that can't be read as a number, so every
                                        // group must carry one. When several groups equal 16, the
                                        // last one's descripcion wins.
                                        if (newsGroups.getJSONObject(x).getInt("id_tipo_agrupador") == 16) {
                                            news.setProgramName(newsGroups.getJSONObject(x).getString("descripcion"));
                                        }
                                    }
                                    newsList.add(news);
                                }
                            }
                        } catch (JSONException e) {
                            // The listener is not told which article failed, and gets onError
                            // alone, not the articles parsed before the failure.
                            listener.onError(new RequestException("Invalid response format"));
                            e.printStackTrace();
                            return;
                        }
                        // Reached only when parsing finished without an exception; the list may be
                        // empty.
                        listener.onResponse(newsList);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures that Volley reports before this code parses anything, such as
                        // network errors or an unreadable JSON body, arrive here wrapped in
                        // RequestException.
                        listener.onError(new RequestException(error));
                    }
                });
        Log.d(TAG, "API Request: " + request.getUrl());
        // Nothing is sent until this call hands the request to RequestManager.
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    public static void getProgramNews(final Context context, String programId, int page, final RequestEntityListListener<News> listener) {
        getProgramNews(context, programId, DEFAULT_NEWS_LIMIT, page, listener);
    }

    /**
     * Requests news for one program group, and here size is added before page. With programId abc,
     * limit 20 and page 2 the URL ends in 2.0/public/articles/groups/abc?size=20&page=2. programId
     * is joined into the path unchanged.
     */
    public static void getProgramNews(final Context context, String programId, final int limit, int page, final RequestEntityListListener<News> listener) {
        Uri.Builder builder = Uri.parse("https://static.radio-api.example/lared/" + PROGRAM_NEWS_URI + programId)
                .buildUpon();
        builder.appendQueryParameter("size", String.valueOf(limit));
        if (page != -1) {
            builder.appendQueryParameter("page", String.valueOf(page));
        }
        String url = builder.build().toString();

        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        Log.d(TAG, "API Response: " + json.toString());
                        List<News> newsList = new ArrayList<News>();

                        try {
                            // Unlike getNews, newsArticles is read from the top level of the reply
                            // and is required. If it is missing, getJSONArray throws and the
                            // caller gets onError rather than an empty list.
                            JSONArray newsArticles = json.getJSONArray("newsArticles");
                            for (int i = 0; i < newsArticles.length(); i++) {
                                JSONObject article = newsArticles.getJSONObject(i);
                                News news = new News();
                                news.setId(article.getString("id"));
                                news.setTitle(article.getString("title"));
                                news.setSubtitle(article.getString("caption"));
                                news.setTime(article.getString("publicationDate"));
                                // Thumbnail and group handling match getNews: the last Regular
                                // file sets the thumbnail, the last Unico file sets the image, and
                                // the last group with id_tipo_agrupador 16 sets the program name.
                                JSONArray thumbnails = article.getJSONArray("thumbnails");
                                for (int j = 0; j < thumbnails.length(); j++) {
                                    String thumbnailType = thumbnails.getJSONObject(j).getJSONObject("type").getString("type");
                                    if (thumbnailType.equals("imagen")) {
                                        JSONArray thumbnailFiles = thumbnails.getJSONObject(j).getJSONArray("files");
                                        for (int k = 0; k < thumbnailFiles.length(); k++) {
                                            String size = thumbnailFiles.getJSONObject(k).getString("size");
                                            if (size.equals("Regular")) {
                                                news.setThumbUrl(thumbnailFiles.getJSONObject(k).getString("url"));
                                            }
                                            if (size.equals("Unico")) {
                                                news.setImageUrl(thumbnailFiles.getJSONObject(k).getString("url"));
                                            }
                                        }
                                    }
                                }
                                JSONArray newsGroups = article.getJSONArray("groups");

                                for (int x = 0; x < newsGroups.length(); x++) {
                                    if (newsGroups.getJSONObject(x).getInt("id_tipo_agrupador") == 16) {
                                        news.setProgramName(newsGroups.getJSONObject(x).getString("descripcion"));
                                    }
                                }
                                newsList.add(news);
                            }
                        } catch (JSONException e) {
                            // As in getNews, the listener gets onError alone.
                            listener.onError(new RequestException("Invalid response format"));
                            e.printStackTrace();
                            return;
                        }
                        listener.onResponse(newsList);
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

    /**
     * Fetches a single article by id and fills one News with the detail fields the list calls
     * leave out. With id 42 the URL is the base plus 2.0/public/articles/42?formattedBody=true.
     */
    public static void getNewsDetail(final Context context, String id, final RequestEntityListener<News> listener) {
        Uri.Builder builder = Uri.parse("https://static.radio-api.example/lared/" + NEWS_DETAIL_URI + id)
                .buildUpon();
        builder.appendQueryParameter("formattedBody", String.valueOf(true));
        String url = builder.build().toString();
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        Log.d(TAG, "API Response: " + json.toString());
                        // This News is filled step by step and reaches the listener only if every
                        // step succeeds.
                        News news = new News();

                        try {
                            news.setId(json.getString("id"));
                            news.setTitle(json.getString("title"));
                            news.setSubtitle(json.getString("caption"));
                            List<BodyItem> body = new ArrayList<BodyItem>();
                            // Each body block becomes one BodyItem, kept in reply order, and the
                            // content key read depends on the block's type.
                            JSONArray bodyArticles = json.getJSONArray("body");
                            for (int i = 0; i < bodyArticles.length(); i++) {
                                JSONObject article = bodyArticles.getJSONObject(i);
                                BodyItem item = new BodyItem();
                                String type = article.getString("type");
                                item.setType(type);
                                // text reads content.text, imagen and jwplayer read content.url,
                                // and script reads content.html. Each read throws if content or
                                // that key is missing.
                                if (type.equals("text")) {
                                    item.setContent(article.getJSONObject("content").getString("text"));
                                } else if (type.equals("imagen")) {
                                    item.setContent(article.getJSONObject("content").getString("url"));
                                } else if (type.equals("script")) {
                                    item.setContent(article.getJSONObject("content").getString("html"));
                                } else if (type.equals("jwplayer")) {
                                    item.setContent(article.getJSONObject("content").getString("url"));
                                } else {
                                    // Blocks of any other type are still added with only their
                                    // type set, so the body list keeps one entry for every block.
                                    Log.i(TAG, "unrecognized type: " + type);
                                }
                                body.add(item);
                            }
                            // setBody runs before the later fields are read, but a failure further
                            // down still discards the whole News because onResponse is skipped.
                            news.setBody(body);
                            news.setTime(json.getString("publicationDate"));
                            news.setLinkUrl(json.getString("url"));
                            // Each mediaObjects entry is sorted by its type.type. imagen gives
                            // MediaItem type 0, video type 1 and audio type 2, and any other type
                            // is skipped without error.
                            JSONArray mediaArticles = json.getJSONArray("mediaObjects");
                            for (int i = 0; i < mediaArticles.length(); i++) {
                                String type = mediaArticles.getJSONObject(i).getJSONObject("type").getString("type");
                                if (type.equals("imagen")) {
                                    MediaItem mediaItem = new MediaItem();
                                    mediaItem.setType(0);
                                    JSONArray typeFiles = mediaArticles.getJSONObject(i).getJSONArray("files");
                                    for (int j = 0; j < typeFiles.length(); j++) {
                                        String size = typeFiles.getJSONObject(j).getString("size");
                                        // Unlike the list parsers, a Unico file here sets the link
                                        // URL rather than the image. Because of the else-if, one
                                        // file sets at most one field, and later files overwrite
                                        // earlier ones.
                                        if (size.equals("Regular")) {
                                            mediaItem.setImageUrl(typeFiles.getJSONObject(j).getString("url"));
                                        } else if (size.equals("Unico")) {
                                            mediaItem.setLinkUrl(typeFiles.getJSONObject(j).getString("url"));
                                        }
                                    }
                                    news.addMediaItem(mediaItem);
                                } else if (type.equals("video")) {
                                    MediaItem mediaItem = new MediaItem();
                                    mediaItem.setType(1);
                                    JSONArray typeFiles = mediaArticles.getJSONObject(i).getJSONArray("files");
                                    for (int j = 0; j < typeFiles.length(); j++) {
                                        // Video files are matched on their own type key rather
                                        // than on size: a Youtube file gives the link and a
                                        // snapshot file gives the image.
                                        String mediaType = typeFiles.getJSONObject(j).getString("type");
                                        if (mediaType.equals("Youtube")) {
                                            mediaItem.setLinkUrl(typeFiles.getJSONObject(j).getString("url"));
                                        } else if (mediaType.equals("snapshot")) {
                                            mediaItem.setImageUrl(typeFiles.getJSONObject(j).getString("url"));
                                        }
                                    }
                                    news.addMediaItem(mediaItem);
                                } else if (type.equals("audio")) {
                                    MediaItem mediaItem = new MediaItem();
                                    mediaItem.setType(2);
                                    JSONArray typeFiles = mediaArticles.getJSONObject(i).getJSONArray("files");
                                    for (int j = 0; j < typeFiles.length(); j++) {
                                        String size = typeFiles.getJSONObject(j).getString("size");
                                        // Only the Unico file's URL is kept for audio, and the
                                        // item goes through setAudioItem rather than addMediaItem.
                                        if (size.equals("Unico")) {
                                            mediaItem.setLinkUrl(typeFiles.getJSONObject(j).getString("url"));
                                        }
                                    }
                                    news.setAudioItem(mediaItem);
                                }
                            }
                            // Same program-name rule as the list parsers: the last group with
                            // id_tipo_agrupador 16 supplies descripcion.
                            JSONArray newsGroups = json.getJSONArray("groups");

                            for (int x = 0; x < newsGroups.length(); x++) {
                                if (newsGroups.getJSONObject(x).getInt("id_tipo_agrupador") == 16) {
                                    news.setProgramName(newsGroups.getJSONObject(x).getString("descripcion"));
                                }
                            }
                        } catch (JSONException e) {
                            // The listener gets onError alone, not a partly filled News.
                            listener.onError(new RequestException("Invalid response format"));
                            e.printStackTrace();
                            return;
                        }
                        listener.onResponse(news);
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
