/*
 * Answers whether the app is online and what kind of network it uses, always through the
 * application instance from MyApplication.getInstance(), so callers need no Context.
 * getConnectionType and getMobileConnectionType both read the active network through
 * activeNetwork(). isConnected hands the same instance to NetworkUtil.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydadex.radios.lared.MyApplication;

import java.util.Locale;

/**
 * The application's current network, for analytics.
 */
public class ConnectivityUtil {
    public static final String MOBILE_CONNECTION = "mobile";

    public static boolean isConnected() {
        return NetworkUtil.isConnected(MyApplication.getInstance());
    }

    /** "wifi", MOBILE_CONNECTION, another network's type name in lower case, or "none". */
    public static String getConnectionType() {
        NetworkInfo info = activeNetwork();
        // A network that is present but not connected counts as "none", the same as having no
        // network.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE_CONNECTION;
            default:
                // Locale.ROOT keeps the lowercasing free of the device language; under a Turkish
                // locale, for example, "I" would otherwise turn into a dotless "ı".
                return info.getTypeName().toLowerCase(Locale.ROOT);
        }
    }

    /** The mobile network's subtype, e.g. "LTE"; "" when not on mobile data. */
    public static String getMobileConnectionType() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : "";
    }

    private static NetworkInfo activeNetwork() {
        // getActiveNetworkInfo gives null when no network is active, and both callers check for
        // that.
        ConnectivityManager manager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
