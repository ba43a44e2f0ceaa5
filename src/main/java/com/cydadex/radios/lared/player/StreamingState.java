/*
 * Two playback states of the stream: stopped or playing.
 */
package com.cydadex.radios.lared.player;

public enum StreamingState {
    STOPPED,
    PLAYING
}
