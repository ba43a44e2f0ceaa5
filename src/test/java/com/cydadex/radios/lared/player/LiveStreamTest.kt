/*
 * Exercises the live stream path from MainActivity's play button through StreamingService to
 * CustomPlayer and the service's foreground notification. The notification is checked through
 * Robolectric's NotificationManager shadow. The logged-in helper opens the live screen with no
 * user token, logs in once the title shows, then hands the block the bound service. After each
 * click, TestNet.deliver(service) runs before the player or notification is checked. The tests
 * cover play, stop by tap and by the notification's action, a start with no URL, play without a
 * user token, and a stop sent by the activity.
 */
package com.cydadex.radios.lared.player

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.activity.UserActivity
import com.cydadex.radios.lared.network.api.model.Streaming
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 2: the live stream played and stopped from the live screen through the foreground service. */
@RunWith(RobolectricTestRunner::class)
class LiveStreamTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's NotificationManager, read by text() and the checks on notification id 1.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        TestNet.start()
        CustomPlayer.instance.release()
    }

    private fun liveScreen(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.live_now_cover_title)
        assertTrue(TestNet.waitFor { title.text.isNotEmpty() })
        return activity
    }

    /** Runs [block] on the live screen, with no match on and a logged-in user, and the streaming service bound. */
    private fun loggedInLiveScreen(block: (MainActivity, StreamingService) -> Unit) {
        PreferencesManager.deleteUserToken()
        TestNet.withData("matches.json", mapOf("matches" to emptyList<Any>())) {
            val activity = liveScreen()
            TestNet.logIn()
            block(activity, TestNet.boundStreamingService())
        }
    }

    /**
     * Returns the text line of notification id, or null when no notification with that id is
     * posted.
     */
    private fun text(id: Int) = notifications.getNotification(id)?.extras?.getString(NotificationCompat.EXTRA_TEXT)

    @Test
    fun playsTheStationInTheForegroundAndStopsByTapAndByTheNotification() {
        loggedInLiveScreen { activity, service ->
            val play = activity.findViewById<View>(R.id.live_now_play_button)
            // The live screen's five-minute poll of the program on air comes due while the stream plays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290))

            play.performClick()
            // deliver follows each click so the service acts on it before the player or
            // notification is read.
            TestNet.deliver(service)
            val player = CustomPlayer.instance.player!!
            // The player must be loaded with the live stream URL from the served data.
            assertEquals("https://static.radio-network.example/live/lared.wav",
                player.currentMediaItem!!.playbackProperties!!.uri.toString())
            assertTrue(TestNet.waitFor { player.isPlaying })
            val notification = shadowOf(service).lastForegroundNotification
            assertEquals("streaming_channel", notification.channelId)
            // The stream runs as a foreground service on streaming_channel under notification id
            // 1, the id every later check reads.
            assertEquals(1, shadowOf(service).lastForegroundNotificationId)

            // That poll puts the program on air into the notification.
            val title = activity.findViewById<TextView>(R.id.live_now_cover_title).text.toString()
            // The five-minute poll falls due 10 s after the 290 s idled above, so up to 20 s are
            // allowed for the cover title to reach the notification.
            assertTrue(TestNet.waitFor(20000) { text(1) == title })

            play.performClick()
            TestNet.deliver(service)
            // A second tap stops playback and removes the notification.
            assertTrue(TestNet.waitFor { !player.isPlaying && notifications.getNotification(1) == null })

            play.performClick()
            TestNet.deliver(service)
            assertTrue(TestNet.waitFor { CustomPlayer.isPlaying() && notifications.getNotification(1) != null })
            // The first action on the foreground notification is the stop control; sending its
            // PendingIntent must release the player entirely, not just pause it.
            val stop = shadowOf(service).lastForegroundNotification.actions[0]
            assertEquals("Detener", stop.title)
            stop.actionIntent.send()
            TestNet.deliver(service)
            assertNull(CustomPlayer.instance.player)
            assertNull(notifications.getNotification(1))
        }
    }

    @Test
    fun aStartWhoseStreamingHasNoUrlStopsTheService() {
        val service = TestNet.boundStreamingService()
        // A default Streaming() carries no URL, so the service must stop without ever going into
        // the foreground.
        service.onStartCommand(StreamingService.newIntentStart(app, Streaming()), 0, 1)
        assertNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun playWithoutAUserTokenOpensTheLogin() {
        PreferencesManager.deleteUserToken()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.live_now_play_button).performClick()
        // With no user token, the tap opens UserActivity instead of playing.
        assertEquals(UserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aStopWhileTheStreamPlaysStopsIt() {
        loggedInLiveScreen { activity, service ->
            activity.findViewById<View>(R.id.live_now_play_button).performClick()
            TestNet.deliver(service)
            assertTrue(TestNet.waitFor { CustomPlayer.isPlaying() && notifications.getNotification(1) != null })

            // As a cast session starting during playback does: the host is told to stop while the stream plays.
            activity.onLiveNowStop()
            TestNet.deliver(service)
            assertTrue(TestNet.waitFor { !CustomPlayer.isPlaying() && notifications.getNotification(1) == null })
            // The paused player is let go, as the next test's start would send it a stop.
            CustomPlayer.instance.release()
        }
    }
}
