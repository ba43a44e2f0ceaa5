/*
 * Tests the live screen while the matches data is empty: the on-air program's cover and title, the
 * WhatsApp contact intent, that polling does not outlive the screen, and the 16:9 frame's
 * measurement. Most tests run inside TestNet.withData with noMatch, so the match panel stays
 * hidden and the program view is shown instead. The polling test swaps in a HashMap that counts
 * each lookup and can delay it. It then drives the main looper's clock and the activity lifecycle
 * in a fixed order.
 */
package com.cydadex.radios.lared.fragment

import android.content.Intent
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.view.widget.FixedAspectRatioFrameLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/** Jobs 3 and 13 on the live screen while no match is on: the program on air, and the WhatsApp contact. */
@RunWith(RobolectricTestRunner::class)
class LiveNowFragmentTest {
    /**
     * An empty matches list makes the screen show the program on air; the first test checks that
     * root_m_a_m_layout is GONE.
     */
    private val noMatch = mapOf("matches" to emptyList<Any>())

    @Before
    fun setUp() = TestNet.start()

    @Test
    fun showsTheCoverAndTitleOfTheProgramOnAir() = TestNet.withData("matches.json", noMatch) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.live_now_cover_title)
        val cover = activity.findViewById<ImageView>(R.id.live_now_cover_image)
        // The title and the cover image load separately, so the wait covers both.
        assertTrue(TestNet.waitFor { title.text.isNotEmpty() && cover.drawable is BitmapDrawable })
        // The expected title is read from the backend's current-program endpoint rather than
        // written into the test.
        val onAir = JSONObject(URL("https://api.radio-network.example/services/grilla/laRed?actual=true").readText())
        assertEquals(onAir.getString("title"), title.text.toString())
        assertEquals(onAir.getString("title"), AnalyticsManager.getInstance().currentProgramTitle)
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.root_m_a_m_layout).visibility)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun whatsAppOpensTheMessageWithTheProgramOnAir() = TestNet.withData("matches.json", noMatch) {
        // Every program gets a title with characters that end a URL's query value unless encoded.
        val content = TestNet.data("content.json")
        // Every program's title is replaced by one containing & and #, which would cut the query
        // value short unless it is encoded.
        val programs = (content["programs"] as List<Map<String, Any>>).map { it + ("title" to "Goles & Pasión #1") }
        TestNet.withData("content.json", content + ("programs" to programs)) { whatsAppMessage() }
    }

    private fun whatsAppMessage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.live_now_cover_title)
        val whatsApp = activity.findViewById<View>(R.id.imageViewWhatsApp)
        // The WhatsApp button may appear only once data has loaded, so the wait covers its
        // visibility as well as the title.
        assertTrue(TestNet.waitFor { title.text.isNotEmpty() && whatsApp.visibility == View.VISIBLE })
        whatsApp.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("api.whatsapp.com", intent.data!!.host)
        assertEquals("5491155550100", intent.data!!.getQueryParameter("phone"))
        // getQueryParameter decodes the value, so equality shows that the whole title, & and #
        // included, survived the link's encoding.
        assertEquals("¡Hola! Estoy escuchando Goles & Pasión #1 y quiero participar.", intent.data!!.getQueryParameter("text"))
    }

    @Test
    fun aReplyAfterTheScreenStopsStartsNoPollingThatOutlivesIt() {
        var polls = 0
        var slow = false
        // the backend reads the matches once per poll; while slow, its reply comes 1.5 s late
        val counting = object : HashMap<String, Any>(noMatch) {
            override fun get(key: String): Any? = super.get(key).also { polls++; if (slow) Thread.sleep(1500) }
        }
        TestNet.withData("matches.json", counting) {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertTrue(TestNet.waitFor { polls > 0 })
            // A condition that is never true makes this wait only let 2000 ms pass.
            TestNet.waitFor(2000) { false }
            // the next poll (every five minutes while no match is on), its reply held back
            slow = true
            // Advancing the main looper's clock by five minutes brings on the next poll, and its
            // reply is held back 1.5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
            // The screen stops while that reply is still pending. The 3 s pause then lets the
            // reply arrive after the stop.
            controller.pause().stop()
            TestNet.waitFor(3000) { false }
            slow = false
            controller.destroy()
            // The counter is reset after destroy, so only polls started afterwards are counted.
            polls = 0
            // Three 2-minute advances total 6 minutes, more than one 5-minute interval. Each is
            // followed by 1 s of real time so a poll could reach the backend.
            repeat(3) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
                TestNet.waitFor(1000) { false }
            }
            assertEquals(0, polls)
        }
    }

    @Test
    fun aRatioFrameMadeInCodeMeasuresSixteenByNine() {
        // A frame built in code has no layout attributes. A width of exactly 1600 with no height
        // constraint must give 1600 × 9 / 16 = 900.
        val frame = FixedAspectRatioFrameLayout(RuntimeEnvironment.getApplication())
        frame.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(900, frame.measuredHeight)
    }
}
