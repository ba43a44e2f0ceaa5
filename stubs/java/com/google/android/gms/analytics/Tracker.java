// Stand-in for Google Analytics' Tracker (play-services-analytics): posts each hit's parameters
// as a form to the stand-in collector.
package com.google.android.gms.analytics;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String COLLECT_URL = "http://analytics.google-stub.example/collect";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Unlike the library Tracker, which hands hits to the Analytics service for batched dispatch,
     * this stub posts each hit at once on its own daemon thread and discards any error.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("tid", trackingId);
        hit.put("cd", screenName);
        hit.putAll(params);
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : hit.entrySet()) {
            if (e.getValue() == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        Thread sender = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(COLLECT_URL).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
            }
        });
        sender.setDaemon(true);
        sender.start();
    }
}
