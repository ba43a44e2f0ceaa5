package com.altetra.insight;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altetra.insight.policy.DispatchMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Entry point of the library. It owns the event database, the executor on which events are stored
 * and dispatched, and the active-time reports that wait for the next event of the same user.
 */
public final class AltetraInsight {
    private static final String TAG = AltetraInsight.class.getSimpleName();
    private static final String PREFERENCES_NAME = "altetra_insight";
    private static final String KEY_USER_ID = "user_id";
    private static final int TIMEOUT_MS = 10000;
    private static final DispatchMode DISPATCH_MODE = DispatchMode.ONLINE;

    private static Context context;
    private static TrackingDatabase database;
    private static ScheduledExecutorService executor;

    // Keyed by "ckp"; each report is handed out once, to the next event of that user.
    private static final Map<String, Map<String, String>> afterTheFactEvents = new HashMap<>();

    private AltetraInsight() {
    }

    public static synchronized void init(Context context) {
        // The application context is kept, so the static field never holds on to an Activity that
        // passed itself in.
        AltetraInsight.context = context.getApplicationContext();
        // Each call opens a new database object, but the executor from the first call is kept.
        database = new TrackingDatabase(AltetraInsight.context);
        // One thread, so stored events and dispatches never run at the same time.
        if (executor == null)
            executor = Executors.newSingleThreadScheduledExecutor();
    }

    public static synchronized Tracker newTracker(String siteId) {
        // Before init runs, the tracker is given a null context, database and executor.
        return new Tracker(context, database, executor, siteId);
    }

    /**
     * A random id made on first use and kept in SharedPreferences, so it stays the same across
     * launches.
     */
    public static synchronized String getDefaultUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String userId = preferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // apply() writes to disk in the background. The in-memory preferences already hold the
            // id, so later calls in this process return the same value.
            preferences.edit().putString(KEY_USER_ID, userId).apply();
        }
        return userId;
    }

    /**
     * Returns and removes the pending report for the user, or null when there is none.
     */
    public static synchronized Map<String, String> findAfterTheFactEvent(String ckp) {
        return afterTheFactEvents.remove(ckp);
    }

    /**
     * Keeps the report until the next event of the user; a newer report replaces a pending one.
     */
    public static synchronized void reportAfterTheFactEvent(String ckp, Map<String, String> parameters) {
        afterTheFactEvents.put(ckp, parameters);
    }

    public static DispatchMode getDispatchMode() {
        return DISPATCH_MODE;
    }

    /**
     * Sends the stored events in the order they were stored. A row is removed once its URL was
     * answered with 2xx; the first failure stops the dispatch and leaves the rest for the next one.
     */
    public static synchronized void requestDispatch() {
        // The task uses the database current at submit time, even if init replaces the field
        // before the task runs.
        final TrackingDatabase database = AltetraInsight.database;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatch(database.getWritableDatabase());
                } catch (Exception ex) {
                    // submit() would keep a thrown exception in a Future nobody reads, so it is
                    // logged here or it is never seen.
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
    }

    private static void dispatch(SQLiteDatabase db) {
        // All rows are read and the cursor closed before any request, so no cursor stays open
        // while the network is slow.
        List<Long> ids = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        Cursor cursor = db.query(TrackingDatabase.Tables.EVENTS,
                new String[]{TrackingDatabase.Events._ID, TrackingDatabase.Events.EVENT},
                null, null, null, null, TrackingDatabase.Events._ID);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                urls.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }

        for (int i = 0; i < ids.size(); i++) {
            // Stopping at the first failure means a later event is never sent ahead of an earlier
            // one.
            if (!send(urls.get(i)))
                return;
            // If the process dies between send and delete, the row stays and is sent again on the
            // next dispatch.
            db.delete(TrackingDatabase.Tables.EVENTS, TrackingDatabase.Events._ID + " = ?",
                    new String[]{String.valueOf(ids.get(i))});
        }
    }

    private static boolean send(String eventUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(eventUrl).openConnection();
            // Without these 10 s limits, a stalled server would block the single executor thread
            // and every task queued behind it.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            // Only 200 to 299 counts as sent; a 404, for example, keeps the row for the next
            // dispatch.
            return code >= 200 && code < 300;
        } catch (IOException ex) {
            Log.w(TAG, "Dispatch failed: " + ex.getMessage());
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
