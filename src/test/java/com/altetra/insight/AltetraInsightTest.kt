/*
 * Robolectric tests of the AltetraInsight tracker. The first test tracks an event while holding
 * the class lock, so the stored row can be compared with the expected URL before it is sent. It
 * then reports active time, checks that the next event carries the earlier event's values, and
 * waits until the collector has received both events and the table is empty. The second test
 * checks that a null site id makes trackEvent throw.
 */
package com.altetra.insight

import android.database.sqlite.SQLiteDatabase
import com.cydadex.radios.lared.TestNet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URLEncoder

/** An event is stored in tracking.db as its full URL, dispatched, and its active time folded into the next event. */
@RunWith(RobolectricTestRunner::class)
class AltetraInsightTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestNet.start()

    /**
     * Reads every stored event string from the events table of tracking.db; the database is opened
     * read-only and closed after the query.
     */
    private fun rows(): List<String> {
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("tracking.db").path, null, SQLiteDatabase.OPEN_READONLY)
        return db.use { d -> d.rawQuery("SELECT event FROM events", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } } }
    }

    /**
     * Rebuilds the expected request URL. Each key and value is URL-encoded and prefixed with "&",
     * so the query starts with "?&", and a value such as "a b" becomes "a+b".
     */
    private fun url(event: Map<String, String>) = "https://comcluster.altetra.com/Repo/rep.gif?" +
        event.entries.joinToString("") { "&${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }

    @Test
    fun storesTheEventUrlDispatchesItAndFoldsItsActiveTimeIntoTheNextEvent() {
        AltetraInsight.init(app)
        val tracker = AltetraInsight.newTracker("YOUR_ALTETRA_SITE_ID")

        // Dispatch waits for this lock (requestDispatch), so the stored row can be read before it is sent.
        val start = synchronized(AltetraInsight::class.java) {
            val event = tracker.trackEvent("live_stream_start", mapOf("typ" to "live_stream_start", "cp_gaa-appName" to "Radio La Red"))
            // runCatching covers the moment before the database or its table exists, when the read
            // throws.
            assertTrue(TestNet.waitFor(5000) { runCatching { rows() }.getOrNull()?.isNotEmpty() == true })
            assertEquals(listOf(url(event)), rows())
            event
        }
        // The first event's ckp must equal this app's default user id.
        assertEquals(AltetraInsight.getDefaultUserId(app), start["ckp"])

        tracker.trackActiveTime("live_stream_start", 42)
        val next = tracker.trackEvent(mapOf("typ" to "live_stream_stop"))
        // Folding means the stop event reports the start event's rnd and ltm, plus the active time
        // given to trackActiveTime.
        assertEquals(start["rnd"], next["arnd"])
        assertEquals(start["ltm"], next["altm"])
        assertEquals("42", next["aatm"])

        val queries = {
            val sent = TestNet.received("comcluster.altetra.com")
            (0 until sent.length()).map { sent.getJSONObject(it) }.filter { it.getString("path") == "/Repo/rep.gif" }.map { it.getString("query") }
        }
        // The collector records path and query apart, so only the text after "?" is compared.
        assertTrue(TestNet.waitFor(5000) { queries().containsAll(listOf(start, next).map { url(it).substringAfter('?') }) })
        // The table only empties once the stored rows are removed after dispatch.
        assertTrue(TestNet.waitFor(5000) { rows().isEmpty() })
    }

    @Test
    fun anEventWithoutSiteIdIsRejected() {
        AltetraInsight.init(app)
        assertThrows(IllegalArgumentException::class.java) {
            AltetraInsight.newTracker(null).trackEvent(mapOf("typ" to "live_stream_start"))
        }
    }
}
