/*
 * Checks whether Google Play services are usable on the device and logs the status text; it
 * returns true only for SUCCESS, so an outdated or disabled install counts as unavailable.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiUtils {
    private static final String TAG = GoogleApiUtils.class.getSimpleName();

    public static boolean isEnabled(final Context context) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int status = instance.isGooglePlayServicesAvailable(context);
        Log.i(TAG, "onCreate: Status= " + instance.getErrorString(status));
        return status == ConnectionResult.SUCCESS;
    }
}
