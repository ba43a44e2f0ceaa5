/*
 * Three audio focus states: none without ducking, none with ducking allowed, or focused.
 */
package com.cydadex.radios.lared.player;

public enum AudioFocus {
    NO_FOCUS_NO_DUCK,
    NO_FOCUS_CAN_DUCK,
    FOCUSED
}
