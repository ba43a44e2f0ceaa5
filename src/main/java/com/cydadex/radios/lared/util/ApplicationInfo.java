/*
 * Collects the package's version name, version code and label into a string map, keyed by the
 * KEY_VERSION_NAME, KEY_VERSION_CODE and KEY_APP_LABEL constants.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class ApplicationInfo {

    public static final String KEY_APP_VERSION = "App Version";
    public static final String KEY_BUILD_VERSION = "Build Version";

    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_APP_LABEL = "label";

    public static HashMap<String, String> getInfo(Context context){
        HashMap<String, String> map = new HashMap<>();
        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            map.put(KEY_VERSION_NAME, packageInfo.versionName);
            // The integer code is stored as text, so 42 becomes "42".
            map.put(KEY_VERSION_CODE, String.valueOf(packageInfo.versionCode));

            final PackageManager pm = context.getPackageManager();

            map.put(KEY_APP_LABEL, (String) context.getApplicationInfo().loadLabel(pm));

        } catch (PackageManager.NameNotFoundException e) {
            // Only getPackageInfo can throw here, and it runs before any put, so on failure the
            // map comes back empty.
            e.printStackTrace();
        }
        return map;
    }
}
