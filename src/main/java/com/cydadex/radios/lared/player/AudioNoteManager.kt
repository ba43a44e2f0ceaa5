/*
 * Plays audio notes through one ExoPlayer at a time, pausing the streaming player held by
 * CustomPlayer while a note plays and resuming it afterwards. prepare either toggles the note
 * already loaded or releases the old player and builds a new one. The new player gets a listener
 * that refreshes the displayed times and, at the end, calls onPlayerFinishedPlaying, which plays
 * the next entry in QueueManager's queue or resumes streaming. uniqueId marks the loaded note, and
 * the companion flags record whether streaming should be resumed. The UI learns of every change
 * through EventBus MessageEvents, and context must be set before prepare or no player is built.
 */
package com.cydadex.radios.lared.player

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.activity.BaseActivity
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.util.TimeUtil

import org.greenrobot.eventbus.EventBus

class AudioNoteManager {

    /**
     * Rebuilt for each new note; the previous instance is stopped and released first.
     */
    var player: SimpleExoPlayer? = null

    /**
     * Duration in milliseconds read from the player; reset to 0 for a new note and null when there
     * is no player.
     */
    var currentDuration: Long? = null

    var title: String? = null
    /**
     * Formatted strings for the UI, reset to "00:00" for a new note; totalTime becomes "--:--"
     * when the duration is not positive.
     */
    var totalTime: String? = null
    var runTime: String? = null
    /**
     * Set to "" on error or end of playback, so a later prepare with the same id builds a fresh
     * player instead of toggling.
     */
    var uniqueId: String? = null
    /**
     * Drives the once-per-second time refresh; null means no refresh loop is running.
     */
    var handler: Handler? = null
    var url: String? = null

    /**
     * Needed to build the player and the user agent; the refresh loop only starts when it is a
     * BaseActivity.
     */
    var context: Context? = null

    companion object {
        @JvmField val instance = AudioNoteManager()
        private var playing = false
        /**
         * Whether streaming was playing when a note took over; rePlayStreaming resumes only when
         * this is true.
         */
        var streamingWasPlaying = false
        /**
         * Set true once streaming is resumed and reset to false whenever a note starts.
         */
        var streamingWasReplayed = false

        fun setPlaying(playing: Boolean) {
            this.playing = playing
        }

        fun getInstance() = instance

        fun isPlaying() = instance.player != null && instance.player!!.isPlaying
    }

    /**
     * Gives "Label/version (Linux;Android release) ExoPlayerLib/2.11.4", or an empty string when
     * context is null.
     */
    val userAgent: String
        get() {
            if (context == null) return ""
            var versionName: String
            var applicationName: String
            val packageName = context!!.getPackageName()
            val packageInfo =
                context!!.getPackageManager().getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName
            applicationName = packageInfo.applicationInfo
                .loadLabel(context!!.getPackageManager()).toString()
            return ("$applicationName/$versionName (Linux;Android ${Build.VERSION.RELEASE}) " + "ExoPlayerLib/2.11.4")
        }


    fun prepare(url: String, uniqueId: String?, title: String?, sendToTop: Boolean) {
        this.url = url
        this.title = title

        // Reordering only happens when the queue holds more than one item.
        if (sendToTop) {
            if (QueueManager.getInstance().queue.size > 1) QueueManager.getInstance()
                .sendToTop(uniqueId)
        }

        // Same id as the loaded note means play/pause toggling on the existing player.
        if (this.uniqueId.equals(uniqueId)) {
            // pause() also resumes streaming if it had been playing.
            if (player != null && player!!.isPlaying) {
                clearHandlerTime()
                pause()
                EventBus.getDefault()
                    .post(MessageEvent(MessageEvent.AudioNoteEvents.STOP_PLAYING.toString()))
            } else {
                clearHandlerTime()
                AnalyticsManager.getInstance().trackAudioNoteEvent(title, uniqueId, url, AnalyticsManager.AudioNoteTrackEvent.STARTED)
                if (player != null) player!!.playWhenReady = true
                refreshPlayingTime()
                // Passing false clears streamingWasPlaying unless streaming is playing right now.
                onAudioNotePlay(false)
                EventBus.getDefault()
                    .post(MessageEvent(MessageEvent.AudioNoteEvents.START_PLAYING.toString()))
            }
        } else {
            clearHandlerTime()
            totalTime = "00:00"
            runTime = "00:00"
            currentDuration = 0

            // Captured before stopping so onAudioNotePlay keeps streamingWasPlaying when one note
            // replaces another, since streaming was already paused by the earlier note.
            val mediaPlayerWasPlaying = player != null && player!!.isPlaying
            if (player != null) player!!.stop()
            if (player != null) player!!.release()

            EventBus.getDefault()
                .post(MessageEvent(MessageEvent.AudioNoteEvents.AUDIO_CHANGED.toString()))
            // Stored even when context is null, in which case no player is created for it.
            this.uniqueId = uniqueId
            if (context != null) {
                player = SimpleExoPlayer.Builder(context!!).build()
                val datasourceFactory = DefaultHttpDataSourceFactory(userAgent)
                val source = ProgressiveMediaSource.Factory(datasourceFactory).createMediaSource(
                    Uri.parse(
                        url
                    )
                )
                // With playWhenReady set, playback starts as soon as enough data is buffered.
                player?.prepare(source)
                player?.run {
                    playWhenReady = true
                }
                AnalyticsManager.getInstance().trackAudioNoteEvent(title, uniqueId, url, AnalyticsManager.AudioNoteTrackEvent.STARTED)
                onAudioNotePlay(mediaPlayerWasPlaying)
                EventBus.getDefault()
                    .post(MessageEvent(MessageEvent.AudioNoteEvents.START_PLAYING.toString()))

                player?.addListener(object : Player.EventListener {
                    override fun onPlayerError(error: ExoPlaybackException) {
                        // Clearing the id makes the next prepare for this note rebuild the player.
                        this@AudioNoteManager.uniqueId = ""
                        EventBus.getDefault()
                            .post(MessageEvent(MessageEvent.AudioNoteEvents.PLAYER_ERROR.toString()))
                    }

                    override fun onPlayerStateChanged(playWhenReady: Boolean, playBackState: Int) {

                        when (playBackState) {
                            // The duration is only known once ready; refreshPlayingTime clears any
                            // running loop first, so repeated READY states do not stack loops.
                            Player.STATE_READY -> if (playWhenReady) {
                                currentDuration = player?.duration
                                refreshPlayingTime()
                            }
                            Player.STATE_ENDED -> {
                                onPlayerFinishedPlaying()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Runs from the listener when playback reaches STATE_ENDED.
     */
    fun onPlayerFinishedPlaying() {
        AnalyticsManager.getInstance().trackAudioNoteEvent(title, uniqueId, url, AnalyticsManager.AudioNoteTrackEvent.ENDED)
        uniqueId = ""
        clearHandlerTime()
        QueueManager.getInstance().removeItemsUntil(1)
        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.END_PLAYING.toString()))
        if (QueueManager.getInstance().queue.size > 0) {
            val content = QueueManager.getInstance().queue[0]
            // Prefers the nested streaming url over streamUrl; if both are null nothing plays and
            // streaming is not resumed.
            val url = if (content.streaming?.url != null) content.streaming?.url else  content.streamUrl
            if (url != null) prepare(
                url,
                content.uniqueId,
                content.title,
                true
            )

        } else {
            rePlayStreaming()
            EventBus.getDefault()
                .post(MessageEvent(MessageEvent.AudioNoteEvents.STOP_PLAYING.toString()))
        }
        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.END_PLAYING.toString()))
    }

    /**
     * Restarts the refresh loop: the runnable reads duration and position, posts TIME_CHANGED, and
     * reposts itself every 1000 ms until clearHandlerTime runs.
     */
    private fun refreshPlayingTime() {
        clearHandlerTime()
        // Always true here, since clearHandlerTime has just set handler to null.
        if (handler == null) {
            handler = Handler()
            (context as? BaseActivity)?.runOnUiThread(object : Runnable {
                override fun run() {
                    currentDuration = if (player != null) player!!.duration else null
                    if (currentDuration != null) {
                        val millisecond = currentDuration as Long
                        val runTimeLong = if (player != null) player!!
                            .currentPosition else null

                        runTimeLong?.let {
                            runTime = TimeUtil.millisecondsToHours(it)
                        }

                        // For example, 95000 ms is passed to TimeUtil for formatting, while an
                        // unknown duration, which ExoPlayer reports as a negative value, shows
                        // "--:--".
                        totalTime = if (millisecond > 0) {
                            TimeUtil.millisecondsToHours(millisecond)
                        } else {
                            "--:--"
                        }
                        EventBus.getDefault()
                            .post(MessageEvent(MessageEvent.AudioNoteEvents.TIME_CHANGED.toString()))
                    }
                    // Refresh the displayed times once per second
                    handler?.postDelayed(this, 1000)
                }
            })
        }
    }

    /**
     * Removing every callback stops the loop; nulling the handler lets refreshPlayingTime start a
     * new one.
     */
    private fun clearHandlerTime() {
        handler?.removeCallbacksAndMessages(null)
        handler=null
    }

    /**
     * Stops the time loop, halts the note without releasing it, and gives playback back to
     * streaming if it was playing.
     */
    fun pause() {
        clearHandlerTime()
        if (player != null) player!!.playWhenReady = false
        EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.STOP_PLAYING.toString()))
        rePlayStreaming()
    }

    /**
     * Records whether streaming should come back later and pauses it while the note plays.
     */
    fun onAudioNotePlay(audioWasPlaying: Boolean) {
        val player = CustomPlayer.getInstance().player
        if (player != null) {
            // Streaming counts as playing only when it is both set to play and in STATE_READY.
            if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                streamingWasPlaying = true
                Log.d("mStreamingWasPlaying","true")
            } else if (!audioWasPlaying) {
                streamingWasPlaying = false
            }
            streamingWasReplayed = false
            CustomPlayer.getInstance().player
                    ?: return
            CustomPlayer.getInstance().player?.playWhenReady = false
        } else {
            streamingWasPlaying = false
        }
    }

    /**
     * Resumes streaming only when it was playing before, an access token exists and the streaming
     * player is present.
     */
    fun rePlayStreaming() {
        if (streamingWasPlaying) {
            if (MyApplication.instance?.userAccessToken !== null && CustomPlayer.getInstance().player != null) {
                CustomPlayer.getInstance().player?.playWhenReady = true
                streamingWasReplayed = true
            }
        }
    }


    /**
     * progress is a percentage; with a 200000 ms duration, progress 25 seeks to 50000 ms. Changes
     * not made by the user are ignored.
     */
    fun onProgressChanged(progress: Int, fromUser: Boolean) {
        if (player != null) {
            if (fromUser) {
                if (player != null) {
                    val duration = player!!.duration
                    player!!.seekTo((duration) * (progress) / 100)
                }
            }
        }
    }

    fun getTrackingProperties(): HashMap<String, String> {
        val properties = HashMap<String, String>()

        // url.toString() yields "null" when no url has been set.
        properties["audioURL"] = url.toString()
        properties["isLiveFeed"] = "false"

        title?.let {
            properties.put("label", it)
        }

        return properties
    }


}
