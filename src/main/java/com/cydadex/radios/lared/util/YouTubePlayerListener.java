/*
 * Empty implementation of both YouTube player callback interfaces, for playback events and player
 * state. A subclass overrides only the callbacks it needs, and every other event, errors included,
 * is ignored.
 */
package com.cydadex.radios.lared.util;

import com.google.android.youtube.player.YouTubePlayer;

public class YouTubePlayerListener implements YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {
    @Override
    public void onPlaying() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onBuffering(final boolean isBuffering) {

    }

    @Override
    public void onSeekTo(final int newPositionMillis) {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(final String videoId) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {

    }

    @Override
    public void onError(final YouTubePlayer.ErrorReason errorReason) {

    }
}
