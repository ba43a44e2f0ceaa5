package com.cydadex.radios.lared

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Audio output as a device gives it: Robolectric's AudioTrack counts every frame as played the
 * moment it is written, so a player drains a live stream at once and keeps rebuffering. Here the
 * playback head moves with the clock while the track plays, up to the frames written.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var head = 0L
    private var tick = 0L

    @Implementation
    override fun play() {
        // Play restarts the clock, so time spent stopped or paused before it never counts as
        // played.
        tick = SystemClock.elapsedRealtime()
        super.play()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val now = SystemClock.elapsedRealtime()
        // Elapsed milliseconds times frames per second over 1000: at 44100 Hz, 20 ms of playing
        // adds 882 frames.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) head += (now - tick) * track.sampleRate / 1000
        tick = now
        // The head never passes the frames written, so an underfed track stalls there as a
        // device's does.
        head = minOf(head, written)
        return head.toInt()
    }
}
