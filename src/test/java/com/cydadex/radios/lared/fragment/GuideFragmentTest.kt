/*
 * Opens the guide from the drawer and compares its rows with the schedule JSON fetched directly
 * from the endpoint the app reads. titles() creates and binds a fresh view holder for every
 * adapter position instead of reading the RecyclerView's children, so off-screen rows are checked
 * too. expected() takes one day's object, sorts its keys, which are start times in HHMM form, and
 * maps each key to its program name, giving the start order the list must show.
 */
package com.cydadex.radios.lared.fragment

import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.network.api.model.GuideDayItem
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.Calendar

/** Job 9: the guide entry shows today's schedule with the program on air highlighted; each day button shows its day. */
@RunWith(RobolectricTestRunner::class)
class GuideFragmentTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun guideShowsEachDayInStartOrderWithTheCurrentProgramHighlighted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_guide, 0)
        assertTrue(TestNet.waitFor { (activity.findViewById<RecyclerView>(R.id.guide_recycler_view)?.adapter?.itemCount ?: 0) > 0 })
        val list = activity.findViewById<RecyclerView>(R.id.guide_recycler_view)
        val guide = JSONObject(URL("https://api.radio-network.example/services/grilla/laRed").readText())
        fun titles() = (0 until list.adapter!!.itemCount).map { i ->
            list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, i) }.itemView
        }
        fun expected(day: Int) = guide.getJSONObject(GuideDayItem.getDayKey(day)).let { d -> d.keys().asSequence().sorted().map { d.getJSONObject(it).getString("programa") }.toList() }

        val now = Calendar.getInstance()
        // Calendar numbers Sunday as 1, so subtracting one gives 0 for Sunday through 6 for
        // Saturday, the same index passed to getDayKey and used for the day buttons.
        val today = now.get(Calendar.DAY_OF_WEEK) - 1
        val rows = titles()
        assertEquals(expected(today), rows.map { it.findViewById<TextView>(R.id.guide_item_title).text.toString() })
        // Uses the same four-digit form as the keys, so plain string comparison orders the times
        // correctly; for example, 09:05 becomes 0905.
        val hhmm = "%02d%02d".format(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        // The on-air row is the last program starting at or before now: with keys 0600, 0900 and
        // 1300 and a time of 1000, two keys qualify, so the index is 1.
        val onAir = guide.getJSONObject(GuideDayItem.getDayKey(today)).keys().asSequence().sorted().count { it <= hhmm } - 1
        val grey = ContextCompat.getColor(activity, R.color.ligthGray)
        // Exactly one row, the on-air one, may have the highlight color as its background.
        assertEquals(listOf(onAir), rows.indices.filter { (rows[it].background as? ColorDrawable)?.color == grey })
        // The list may still be scrolling toward the on-air row, so it gets up to two seconds
        // before the visibility check.
        TestNet.waitFor(2000) { (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= onAir }
        val shown = list.layoutManager as LinearLayoutManager
        assertTrue(onAir in shown.findFirstVisibleItemPosition()..shown.findLastVisibleItemPosition())

        val buttons = listOf(R.id.guide_button_0, R.id.guide_button_1, R.id.guide_button_2, R.id.guide_button_3,
            R.id.guide_button_4, R.id.guide_button_5, R.id.guide_button_6).map { activity.findViewById<Button>(it) }
        // Each button in turn must become the only one selected and must switch the list to that
        // day's programs in start order.
        for (day in 0..6) {
            buttons[day].performClick()
            assertEquals(listOf(day), buttons.indices.filter { buttons[it].isSelected })
            assertEquals(expected(day), titles().map { it.findViewById<TextView>(R.id.guide_item_title).text.toString() })
        }
    }
}
