/*
 * Reads and writes one persisted boolean, the flag that a stream load failed while offline.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSharedPref {
    private static final String FAIL_ON_LOST_CONNECTION = "failOnLostConnection";

    private SharedPreferences mSharedPreferences;

    public AppSharedPref(Context context) {
        // All flags live in the "LaRed" preferences file.
        mSharedPreferences = context.getSharedPreferences("LaRed", Context.MODE_PRIVATE);
    }

    public boolean isFailOnLostConnection() {
        // Defaults to false when the flag was never written.
        return mSharedPreferences.getBoolean(FAIL_ON_LOST_CONNECTION, false);
    }

    public void setFailOnLostConnection(boolean failOnLostConnection) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(FAIL_ON_LOST_CONNECTION, failOnLostConnection);
        // commit writes synchronously, so a new instance created right after sees the value.
        editor.commit();
    }
}
