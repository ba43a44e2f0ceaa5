/*
 * Helpers for Base64 text and for picking segments from deep-link URI paths.
 */
package com.cydadex.radios.lared.util;

import android.net.Uri;
import android.util.Base64;

import okhttp3.internal.Util;

public class TextUtil {

    private static final String EMAIL_PARAM = "email";
    private static final String TOKEN_PARAM = "token";

    public static String convertToBase64(String text) {
        // UTF-8 bytes with DEFAULT flags, so the output ends with a line break.
        return Base64.encodeToString(text.getBytes(Util.UTF_8), Base64.DEFAULT);
    }

    public static String getUserFromDeepLlink(Uri data) {
        return getStringFromLastBar(data);
    }

    public static String getTokenFromDeepLlink(Uri data) {
        String path = data.getPath();
        String[] parts = path.split("/");
        // Path "/a/b/c" splits into "", a, b, c, giving b; split drops trailing empty strings, so
        // "/a/b/c/" gives b as well.
        return parts[parts.length - 2];
    }

    public static String getNoteIdFromDeepLink(Uri data) {
        return getStringFromLastBar(data);
    }

    public static String getStringFromLastBar(Uri data) {
        String path = data.getPath();
        String[] parts = path.split("/");
        // Same split, taking the last segment: c for either path above.
        return parts[parts.length - 1];
    }
}
