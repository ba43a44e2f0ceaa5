// Stand-in for the IMA SDK's VideoAdPlayer: its callback in the no-argument form the app overrides.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    interface VideoAdPlayerCallback {
        void onPlay();

        void onVolumeChanged(int volume);

        void onBuffering();

        void onPause();

        void onLoaded();

        void onResume();

        void onEnded();

        void onError();
    }
}
