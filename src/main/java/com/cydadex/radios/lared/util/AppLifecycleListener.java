/*
 * Follows ON_START and ON_STOP lifecycle events to keep an in-background flag and to free the
 * shared player when the app is stopped. On stop, a player that is paused (playWhenReady false) or
 * showing an ad is stopped through StreamingService, released, and removed from the CustomPlayer
 * singleton; a player still set to play keeps running.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.cydadex.radios.lared.player.CustomPlayer;
import com.cydadex.radios.lared.player.StreamingService;

import java.lang.ref.WeakReference;

public class AppLifecycleListener implements LifecycleObserver {

    private static final String TAG = "LifecycleListener";
    private WeakReference<Context> context;

    private boolean isInBackground = false;

    public AppLifecycleListener(Context context) {
        this.context = new WeakReference<>(context);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onMoveToBackground() {
        isInBackground = true;

        if (CustomPlayer.Companion.getInstance().getPlayer() != null) {
            if (!CustomPlayer.Companion.getInstance().getPlayer().getPlayWhenReady() || CustomPlayer.Companion.getInstance().getPlayer().isPlayingAd()) {
                Log.d(TAG, "onMoveToBackground release player: playing ad: " + CustomPlayer.Companion.getInstance().getPlayer().isPlayingAd());

                // The service is told to stop before the player is released and cleared, so the
                // singleton becomes null only after both steps.
                context.get().startService(StreamingService.Companion.newIntentStop(context.get()));

                CustomPlayer.Companion.getInstance().getPlayer().release();
                CustomPlayer.Companion.getInstance().setPlayer(null);
            }
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onMoveToForeground() {
        isInBackground = false;
    }

    public boolean isInBackground() {
        return isInBackground;
    }

}
