/*
 * Requests and releases audio focus for music playback and turns the system's focus changes into
 * two listener calls. The manager itself is the registered focus listener, so the same instance
 * must be used to request and to abandon focus. Losses are split by whether ducking is allowed,
 * and transient and permanent losses both report canDuck as false.
 */
package com.cydadex.radios.lared.player;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager mAudioManager;
    private AudioFocusManagerListener mListener;

    public AudioFocusManager(Context context, AudioFocusManagerListener listener) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mListener = listener;
    }

    public boolean requestFocus() {
        // True only when the system grants focus; any other result returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /**
     * {@link AudioManager.OnAudioFocusChangeListener}
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no listener, every focus change is ignored.
        if (mListener == null) {
            return;
        }

        // Any code other than these four falls through with no listener call.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mListener.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mListener.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mListener.onLostAudioFocus(true);
                break;
        }
    }

    public interface AudioFocusManagerListener {
        void onGainedAudioFocus();

        void onLostAudioFocus(boolean canDuck);
    }
}
