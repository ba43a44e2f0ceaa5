// Stand-in for Firebase Remote Config (firebase-config): fetches a flat JSON object of strings
// from the stand-in backend, at most once per minimum fetch interval, and serves its values.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String CONFIG_URL = "https://remoteconfig.firebase-stub.example/config.json";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private volatile Map<String, String> values = new HashMap<>();
    /**
     * Starts at zero, so until settings are applied every fetchAndActivate call fetches again; the
     * real default minimum fetch interval is twelve hours.
     */
    private volatile long minimumFetchIntervalMillis;
    private volatile long lastFetchMillis;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMillis = settings.minimumFetchIntervalInSeconds * 1000;
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        Thread fetcher = new Thread(() -> {
            long now = System.currentTimeMillis();
            if (lastFetchMillis != 0 && now - lastFetchMillis < minimumFetchIntervalMillis) {
                result.setResult(false);
                return;
            }
            try (InputStream in = new URL(CONFIG_URL).openStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> fetched = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, json.getString(key));
                }
                values = fetched;
                lastFetchMillis = now;
                result.setResult(true);
            } catch (Exception e) {
                result.setException(e);
            }
        });
        fetcher.setDaemon(true);
        fetcher.start();
        return result.getTask();
    }

    public String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }
}
