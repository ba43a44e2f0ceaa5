/*
 * Opens a note in three ways (a rail item, a slide, and a deep link in a new MainActivity) and
 * checks each time that NoteDetailFragment takes main_container. The note must show the expected
 * title, a description and the listen button. After each check, back clicks the toolbar's button
 * and the test waits for LiveNowFragment to return, using the top helper to read whatever fragment
 * main_container holds.
 */
package com.cydadex.radios.lared.fragment

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.view.adapter.viewHolder.SliderViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: a rail item, a slide and the deep link open the note; the toolbar button goes back. */
@RunWith(RobolectricTestRunner::class)
class NoteDetailFragmentTest {
    @Before
    fun setUp() {
        TestNet.start()
        // a phone's height, so the feed below the live panel has room
        RuntimeEnvironment.setQualifiers("+h800dp")
    }

    @Test
    fun railItemSlideAndDeepLinkOpenTheNoteAndTheToolbarGoesBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.main_recycler_view)
        // Position 4 is the first rail row of the home feed.
        val item = TestNet.railItem(list, 4)
        item.rootContainer!!.performClick()
        // The clicked item's own title is what the opened note must show.
        showsNote(activity, item.title.text.toString())
        back(activity)
        assertTrue(TestNet.waitFor { top(activity) is LiveNowFragment })

        var pager: ViewPager? = null
        // The slider's holder and its pages appear only after layout and loading, so each retry
        // scrolls to position 2 again.
        assertTrue(TestNet.waitFor {
            list.scrollToPosition(2)
            pager = (list.findViewHolderForAdapterPosition(2) as? SliderViewHolder)?.sliderViewPager
            (pager?.childCount ?: 0) > 0
        })
        val slide = pager!!.getChildAt(0)
        slide.findViewById<View>(R.id.root_container).performClick()
        showsNote(activity, slide.findViewById<TextView>(R.id.title).text.toString())
        back(activity)
        assertTrue(TestNet.waitFor { top(activity) is LiveNowFragment })

        // The deep link names note n101 and starts a second activity with it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://pass-api.example/audio-detail/n101"))
        val linked = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        showsNote(linked, "El pronóstico para el fin de semana")
        // A single back-stack entry shows the note was pushed over the live screen, which is why
        // back can return to LiveNowFragment.
        assertEquals(1, linked.supportFragmentManager.backStackEntryCount)
        back(linked)
        assertTrue(TestNet.waitFor { top(linked) is LiveNowFragment })
    }

    private fun top(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_container)!!

    private fun showsNote(activity: MainActivity, title: String) {
        assertTrue(TestNet.waitFor { top(activity) is NoteDetailFragment })
        val view = top(activity).requireView()
        // The fragment can appear before its data, so the title is awaited; the description and
        // the listen button are checked only after that.
        assertTrue(TestNet.waitFor { view.findViewById<TextView>(R.id.note_detail_title).text == title })
        assertTrue(view.findViewById<TextView>(R.id.note_detail_description).text.isNotEmpty())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.note_detail_listen).visibility)
    }

    private fun back(activity: MainActivity) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }
}
