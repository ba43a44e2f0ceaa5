/*
 * Plays the live stream from MainActivity, then drives audio focus changes through the listener
 * captured by the AudioManager shadow. Process lifecycle changes go through MyApplication's
 * lifecycleListener. Focus loss and gain are checked on the CustomPlayer instance. After going to
 * the background, the player must be released and a stop intent started for StreamingService. The
 * test hands that intent to the service itself, then checks that playback and notification 1 are
 * gone.
 */
package com.cydadex.radios.lared.util

import android.app.NotificationManager
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.player.CustomPlayer
import com.cydadex.radios.lared.player.StreamingService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 19: audio focus pauses and resumes the live stream; in the background a paused player is released. */
@RunWith(RobolectricTestRunner::class)
class AppLifecycleListenerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestNet.start()
        CustomPlayer.instance.release()
    }

    @Test
    fun focusLossPausesGainResumesAndTheBackgroundStopsTheServiceAndReleasesThePausedPlayer() {
        // No match on air, so the live screen shows the current program.
        TestNet.withData("matches.json", mapOf("matches" to emptyList<Any>())) {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            assertTrue(TestNet.waitFor { activity.findViewById<TextView>(R.id.live_now_cover_title).text.isNotEmpty() })
            TestNet.logIn()
            val service = TestNet.boundStreamingService()
            activity.findViewById<View>(R.id.live_now_play_button).performClick()
            TestNet.deliver(service)
            val player = CustomPlayer.instance.player!!
            assertTrue(TestNet.waitFor { player.isPlaying })

            val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            // A transient loss pauses at once, so playWhenReady is asserted without waiting.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            assertFalse(player.playWhenReady)
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
            assertTrue(TestNet.waitFor { player.isPlaying })
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
            // After a full loss the service still counts as playing; the background step below is
            // what stops it.
            assertTrue(service.isPlaying)

            // The process lifecycle as ProcessLifecycleOwner dispatches it, here to this app's listener alone (the
            // shared owner also holds the listeners of earlier tests' apps in this JVM).
            val process = LifecycleRegistry(ProcessLifecycleOwner.get())
            process.addObserver((app as MyApplication).lifecycleListener!!)
            // Moving this registry to RESUMED and then to CREATED, with the activity paused and
            // stopped in between, acts out the app going to the background.
            process.currentState = Lifecycle.State.RESUMED
            controller.pause().stop()
            process.currentState = Lifecycle.State.CREATED
            // Going to the background with the player already paused by the focus loss releases
            // it.
            assertNull(CustomPlayer.instance.player)
            // The stop intent is found among the started services by its action; Robolectric only
            // records started services, so onStartCommand is called by hand.
            val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action == StreamingService.newIntentStop(app).action }
            service.onStartCommand(stop, 0, 1)
            assertFalse(service.isPlaying)
            assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
        }
    }
}
