/*
 * Holds permission request codes and permission arrays for location and audio recording, and
 * checks grant status either against the system or against the results of a permission request.
 */
package com.cydadex.radios.lared.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {
    public static final int PERMISSIONS_REQUEST_LOCATIONS_RECORD_AUDIO = 10;
    public static final int PERMISSIONS_REQUEST_LOCATIONS = 20;
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 30;

    public static String[] ACCESS_LOCATION_AND_RECORD = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO};

    public static String[] ACCESS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static String[] RECORD_AUDIO = {
            Manifest.permission.RECORD_AUDIO};

    /**
     * True only when both fine and coarse location are denied; either one granted counts as having
     * location.
     */
    public static boolean hasLocationPermissionNotGranted(Context context) {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);

    }

    public static boolean hasRecordAudioPermissionNotGranted(Context context) {
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reads results in the order of ACCESS_LOCATION; true only when the first two entries are both
     * granted.
     */
    public static boolean grantLocationPermission(int[] grantResults) {
        return (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True when the first result is granted; an empty array, as after an interrupted request,
     * gives false.
     */
    public static boolean grantRecordAudioPermission(int[] grantResults) {
        return (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

}
