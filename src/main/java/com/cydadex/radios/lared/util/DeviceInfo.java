/*
 * Derives a device id by hashing the platform ANDROID_ID with MD5 and returning it as uppercase
 * hex digits.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    public static String getDeviceId(Context context) {
        String deviceUid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(deviceUid.getBytes(), 0, deviceUid.length());
            // Signum 1 keeps the digest positive and %032X restores leading zeros, so the hashed
            // id is 32 characters long.
            deviceUid = String.format("%032X", new BigInteger(1, md.digest()));

        } catch (NoSuchAlgorithmException e) {
            deviceUid = deviceUid.substring(0, 32);
        }

        return deviceUid;
    }
}
