/*
 * Reacts to connectivity broadcasts: when the device is connected it restarts playback that failed
 * offline and refreshes the public IP. The restart flag is set by StreamingInfoListener and
 * cleared here before the static callback runs, so one failure leads to at most one restart; with
 * no callback registered the flag is still cleared. The IP is fetched asynchronously into the
 * static lastIp, which falls back to "no-ip" on error.
 */
package com.cydadex.radios.lared.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cydadex.radios.lared.network.RequestEntityListener;
import com.cydadex.radios.lared.network.RequestException;
import com.cydadex.radios.lared.network.api.IpApiClient;
import com.cydadex.radios.lared.util.AppSharedPref;
import com.cydadex.radios.lared.util.NetworkUtil;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkReceiver.class.getSimpleName();

    /**
     * Process-wide static hook; while it is null, restarts are skipped.
     */
    public static OnRestartConnectivity onRestartConnectivity;
    public static String lastIp = "no-ip";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (NetworkUtil.isConnected(context)) {
            Log.i(TAG, "Is Connected, si fallo intentamos reproducir devuelta");
            this.onConnected(context);
        } else {
            Log.i(TAG, "No Connected, no hacemos nada");
        }
    }

    private void onConnected(final Context context) {

        AppSharedPref appSharedPref = new AppSharedPref(context);
        if (appSharedPref.isFailOnLostConnection()) {
            appSharedPref.setFailOnLostConnection(false);
            if (onRestartConnectivity != null) {
                onRestartConnectivity.onRestartConnectivity();
            }
        }

        // Runs on every connected broadcast, whether or not a restart was triggered.
        IpApiClient.getPublicIp(new RequestEntityListener<String>() {
            @Override
            public void onResponse(String response) {
                NetworkReceiver.lastIp = response;
            }

            @Override
            public void onError(RequestException error) {
                NetworkReceiver.lastIp = "no-ip";
            }
        });
    }

    public interface OnRestartConnectivity {
        void onRestartConnectivity();
    }
}
