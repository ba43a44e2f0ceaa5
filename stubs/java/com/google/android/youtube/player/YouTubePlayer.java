// Stand-in for the YouTube Android Player API: the listener interfaces the app implements.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Has no constants, unlike the real enum.
     */
    enum ErrorReason {
    }
}
