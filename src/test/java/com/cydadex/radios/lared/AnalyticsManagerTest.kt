/*
 * Robolectric tests around the app's analytics. The main test starts MainActivity, logs in,
 * presses the live play button, lets 61 seconds of main-looper time pass, and presses it again. It
 * then checks what each of four collector hosts received after the counts taken at the start:
 * start and stop events for the default user, both event labels in the analytics bodies, and
 * loading and playing events for the stream URL. The other tests report a buffering stall with no
 * stored IP, time a short load, and call ready on an LSDMetrics instance that a second init has
 * replaced.
 */
package com.cydadex.radios.lared

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bravavel.lsdmetrics.LSDMetrics
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.player.CustomPlayer
import com.cydadex.radios.lared.player.StreamingInfoListener
import com.cydadex.radios.lared.receiver.NetworkReceiver
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.upstream.DataSpec
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 18: a play and a stop of the live stream reach the tracker, QoS, Google Analytics and Altetra collectors. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://static.radio-network.example/live/lared.wav"

    @Before
    fun setUp() {
        TestNet.start()
        // The player is a shared singleton, so releasing it stops one test's playback from leaking
        // into the next.
        CustomPlayer.instance.release()
    }

    private val hosts = listOf("comcluster.altetra.com", "tracker.metrics.example", "analytics.google-stub.example", "tracker.analytics.example")

    /** What each collector received after [since] (the counts taken before). */
    private fun after(since: Map<String, Int>) = hosts.associateWith { host ->
        val all = TestNet.received(host)
        (since.getValue(host) until all.length()).map { all.getJSONObject(it) }
    }

    @Test
    fun playAndStopOfTheLiveStreamReachTheCollectors() {
        // No match on air, so the live screen shows the current program.
        TestNet.withData("matches.json", mapOf("matches" to emptyList<Any>())) {
            // Counts taken before the activity starts, so after() only sees requests caused by
            // this test.
            val since = hosts.associateWith { TestNet.received(it).length() }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertTrue(TestNet.waitFor { activity.findViewById<TextView>(R.id.live_now_cover_title).text.isNotEmpty() })
            TestNet.logIn()
            val service = TestNet.boundStreamingService()
            val play = activity.findViewById<View>(R.id.live_now_play_button)

            play.performClick()
            TestNet.deliver(service)
            assertTrue(TestNet.waitFor { CustomPlayer.isPlaying() })
            // Moves the main looper 61 seconds ahead while the stream plays, so timers posted
            // there can fire before the stop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            play.performClick()
            TestNet.deliver(service)

            // Requests to the tracker are matched to this run by the usi parameter, which holds
            // the default user id.
            val usi = "usi=" + com.altetra.insight.AltetraInsight.getDefaultUserId(app)
            val got = { after(since) }
            assertTrue(TestNet.waitFor {
                val sent = got()
                val altetra = sent.getValue("comcluster.altetra.com").map { it.getString("query") }.filter { usi in it }
                listOf("live_stream_start", "live_stream_stop").all { typ -> altetra.any { "typ=$typ" in it } }
            })
            val sent = got()
            val ga = sent.getValue("analytics.google-stub.example").map { it.getString("body") }
            assertTrue(ga.any { "el=live_stream_start" in it } && ga.any { "el=live_stream_stop" in it })
            val qos = sent.getValue("tracker.metrics.example").map { JSONObject(it.getString("body")) }
            assertTrue(qos.any { it.getString("event") == "loading-media" && it.getString("streaming_file") == url })
            // The playing report must carry a positive total of played time in its qos section.
            assertTrue(qos.any { it.getString("event") == "playing" && it.getJSONObject("qos").getJSONObject("played").getLong("total") > 0 })
            val status = sent.getValue("tracker.analytics.example").map { JSONObject(it.getString("body")) }
            assertTrue(status.any { it.getString("event") == "playing" && it.getString("streaming_file") == url })
        }
    }

    @Test
    fun aBufferingStallWithNoStoredIpIsTracked() {
        // lastIp is static and shared, so it is set to "no-ip" in finally even when the call
        // throws; the test passes if the call does not throw.
        NetworkReceiver.lastIp = null
        try {
            AnalyticsManager.getInstance().trackBufferInterruptionStarted(null)
        } finally {
            NetworkReceiver.lastIp = "no-ip"
        }
    }

    @Test
    fun loadsShorterThanASecondCountTowardsTheObservedBitrate() {
        val listener = StreamingInfoListener(app)
        // A load of 16000 bytes for the stream URL; the same info object is passed to both the
        // start and the completion.
        val load = LoadEventInfo(0, DataSpec(Uri.parse(url)), Uri.parse(url), emptyMap(), 0, 0, 16000)
        listener.onLoadStarted(0, null, load, null)
        // A condition that is never true turns waitFor into a pause of about 500 ms, so the load
        // lasts under a second.
        TestNet.waitFor(500) { false }
        listener.onLoadCompleted(0, null, load, null)
        assertTrue(listener.observedBitrate > 0)
    }

    @Test
    fun aReportCallOnAnInstanceReplacedByInitIsIgnored() {
        // The first instance is replaced by the second init, and ready is then called on it; the
        // test passes when that call does not throw.
        val old = LSDMetrics.init(app, 2, "la red")
        LSDMetrics.init(app, 2, "la red")
        old.ready()
    }
}
