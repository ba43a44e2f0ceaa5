package com.cydadex.radios.lared.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cydadex.radios.lared.MyApplication;

/**
 * Holds the one Volley request queue of the app, built on the application context.
 */
public class RequestManager {

    private static RequestManager instance;

    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * A null context falls back to the application instance.
     */
    public static synchronized RequestManager getInstance(Context context) {
        // Built once; the context of any later call is ignored.
        if (instance == null) {
            // The application context is used so the queue never holds on to an Activity.
            Context appContext = context != null ? context.getApplicationContext() : MyApplication.Companion.getInstance();
            instance = new RequestManager(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
