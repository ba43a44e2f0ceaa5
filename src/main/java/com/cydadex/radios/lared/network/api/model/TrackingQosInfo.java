/*
 * Quality-of-service part of a tracking event: buffered and played time records, created empty in
 * the constructor, plus a playback state name converted from ExoPlayer's numeric Player state.
 * Gson writes it under the annotated keys; there is no getter for the state, so it is read through
 * serialization or toString.
 */
package com.cydadex.radios.lared.network.api.model;

import com.google.android.exoplayer2.Player;
import com.google.gson.annotations.SerializedName;

public class TrackingQosInfo {

    /**
     * These names are written to play_back_state; only setPlayBackState assigns them.
     */
    private static final String PLAYER_STATE_IDLE = "IDLE";
    private static final String PLAYER_STATE_BUFFERING = "BUFFERING";
    private static final String PLAYER_STATE_READY = "READY";
    private static final String PLAYER_STATE_ENDED = "ENDED";

    @SerializedName("buffered") private TrackingTimeInfo buffered;
    @SerializedName("played") private TrackingTimeInfo played;
    @SerializedName("play_back_state") private String playBackState;

    public TrackingQosInfo () {
        buffered = new TrackingTimeInfo();
        played = new TrackingTimeInfo();
    }

    // Maps the player's numeric state (1..4) to its name; other values leave the state unchanged
    public void setPlayBackState(int playBackState) {
        // Until a recognised value is passed, playBackState stays null, so Gson omits it by
        // default and toString prints "null".
        switch (playBackState) {
            case Player.STATE_IDLE: this.playBackState = PLAYER_STATE_IDLE;
                break;
            case Player.STATE_BUFFERING: this.playBackState = PLAYER_STATE_BUFFERING;
                break;
            case Player.STATE_READY: this.playBackState = PLAYER_STATE_READY;
                break;
            case Player.STATE_ENDED: this.playBackState = PLAYER_STATE_ENDED;
                break;
        }
    }

    public TrackingTimeInfo getBuffered() {
        return buffered;
    }

    public void setBuffered(TrackingTimeInfo buffered) {
        this.buffered = buffered;
    }

    public TrackingTimeInfo getPlayed() {
        return played;
    }

    public void setPlayed(TrackingTimeInfo played) {
        this.played = played;
    }

    @Override
    public String toString() {
        // The state is labelled "state" here, while JSON uses the key play_back_state.
        return "TrackingQosInfo{" +
                "buffered=" + buffered +
                ", played=" + played +
                ", state=" + playBackState +
                '}';
    }
}
