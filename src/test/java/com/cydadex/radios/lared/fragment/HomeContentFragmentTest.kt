/*
 * Checks the live screen's home feed by building MainActivity under Robolectric and reading the
 * LiveNowFragment found in main_container, mostly through its RecyclerView and SwipeRefreshLayout.
 * Each test starts TestNet and adds a tall-screen qualifier first, then waits on asynchronous
 * loads with TestNet.waitFor instead of assuming the data is ready. The holder helper scrolls a
 * row into place until its view holder exists. The first helper reads the first visible position,
 * and pullListener takes the SwipeRefreshLayout's private listener by reflection so a pull can be
 * fired without a touch gesture.
 */
package com.cydadex.radios.lared.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.view.adapter.viewHolder.NotesHeaderHolder
import com.cydadex.radios.lared.view.adapter.viewHolder.RailViewHolder
import com.cydadex.radios.lared.view.adapter.viewHolder.SliderViewHolder
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 5: the live screen's feed, with no client token at first. */
@RunWith(RobolectricTestRunner::class)
class HomeContentFragmentTest {
    @Before
    fun setUp() {
        TestNet.start()
        // a phone's height, so the feed below the live panel has room
        RuntimeEnvironment.setQualifiers("+h800dp")
    }

    @Test
    fun liveScreenFeedGetsATokenShowsItsRowsRefreshesAndScrollsToTop() {
        // Clearing the stored client token makes start-up obtain a new one, which the
        // clientAccessToken check below confirms.
        MyApplication.instance!!.preferences!!.clientToken = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val live = activity.supportFragmentManager.findFragmentById(R.id.main_container) as LiveNowFragment
        val root = live.requireView()
        val list = root.findViewById<RecyclerView>(R.id.main_recycler_view)
        val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The count of 10 matches the ten view types listed below. Waiting for the spinner to stop
        // as well makes sure loading has finished, not just that some rows exist.
        assertTrue(TestNet.waitFor { list.adapter!!.itemCount == 10 && !swipe.isRefreshing })
        assertNotNull(MyApplication.instance!!.clientAccessToken)
        // weather, ad, slider, then header + rail for each of the three rails, and the footer
        assertEquals(listOf(3, 4, 1, 2, 0, 2, 0, 2, 0, 5), (0 until 10).map { list.adapter!!.getItemViewType(it) })

        // Position 2 is the slider row, view type 1 in the list above.
        val slider = holder<SliderViewHolder>(list, 2)
        // Slides load after the row binds, so their count is awaited. The indicator then holds one
        // dot per slide, 4 here.
        assertTrue(TestNet.waitFor { slider.adapter.count == 4 })
        assertEquals(4, slider.itemView.findViewById<CircleIndicator>(R.id.indicator).childCount)
        // Position 3 is the first header, view type 2.
        assertEquals("ÚLTIMAS NOTAS", holder<NotesHeaderHolder>(list, 3).title.text.toString())
        // Position 4 is the first rail, view type 0, and its 8 items arrive asynchronously.
        assertTrue(TestNet.waitFor { holder<RailViewHolder>(list, 4).adapter.itemCount == 8 })

        // Calling the listener directly does not turn the spinner on, so it is set by hand. The
        // wait that follows shows that the refresh itself turns it off.
        swipe.isRefreshing = true
        pullListener(swipe).onRefresh()
        assertTrue(TestNet.waitFor { !swipe.isRefreshing })

        // Scrolling to the footer at position 9 moves the first visible row past 0. The top_button
        // click must then bring it back to 0.
        list.scrollToPosition(9)
        assertTrue(TestNet.waitFor { first(list) > 0 })
        root.findViewById<View>(R.id.top_button).performClick()
        assertTrue(TestNet.waitFor { first(list) == 0 })
    }

    @Test
    fun aRefusedClientLoginEndsTheLoading() {
        MyApplication.instance!!.preferences!!.clientToken = null
        // The clients map is emptied in the users data, so the client login is refused while the
        // block runs.
        TestNet.withData("users.json", TestNet.data("users.json") + ("clients" to emptyMap<String, Any>())) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val live = activity.supportFragmentManager.findFragmentById(R.id.main_container) as LiveNowFragment
            val swipe = live.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            // The spinner must still stop when the login fails. This wait gets 5000 ms rather than
            // the shorter wait used elsewhere.
            assertTrue(TestNet.waitFor(5000) { !swipe.isRefreshing })
        }
    }

    @Test
    fun aSliderRowReboundWithOtherSlidesShowsThem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val slider = holder<SliderViewHolder>(activity.findViewById(R.id.main_recycler_view), 2)
        assertTrue(TestNet.waitFor { slider.adapter.count == 4 })
        val pager = slider.sliderViewPager
        // This collects the titles of the pages the pager currently has as child views. Only two
        // are expected at a time.
        val shown = { (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }.toSet() }
        assertTrue(TestNet.waitFor { shown().size == 2 })
        // Reversing the slides puts different ones at pager positions 0 and 1, so a pager that
        // kept its old pages would fail the check below.
        val refreshed = slider.sliders.reversed()
        slider.bind(Content().apply { sliders.addAll(refreshed) })
        // The expected set is the titles of the first two reversed slides.
        assertTrue(TestNet.waitFor(3000) { shown() == setOf(refreshed[0].title, refreshed[1].title) })
    }

    /**
     * LinearLayoutManager returns RecyclerView.NO_POSITION (-1) while no row is visible.
     */
    private fun first(list: RecyclerView) = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    @Suppress("UNCHECKED_CAST")
    private fun <T> holder(list: RecyclerView, position: Int): T {
        assertTrue(TestNet.waitFor(5000) {
            list.scrollToPosition(position)
            list.findViewHolderForAdapterPosition(position) != null
        })
        return list.findViewHolderForAdapterPosition(position) as T
    }

    /**
     * This reads the private field "mListener" by name, so it depends on SwipeRefreshLayout's
     * internal field staying the same.
     */
    private fun pullListener(swipe: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
}
