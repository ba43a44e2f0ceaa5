/*
 * Checks the programs entry: the drawer item shows a grid of programs in two columns. Tapping one
 * starts ProgramActivity with that program's id, and the new activity shows the program's own feed
 * of slider, header, rail and footer. A further test checks that program data missing the
 * description field produces only an error result from ProgramsApiClient.getPrograms.
 */
package com.cydadex.radios.lared.fragment

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.activity.ProgramActivity
import com.cydadex.radios.lared.network.api.ProgramsApiClient
import com.cydadex.radios.lared.network.api.model.Program
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 8: the programs entry lists the programs; one opens ProgramActivity with its own feed. */
@RunWith(RobolectricTestRunner::class)
class ProgramsFragmentTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun programsEntryListsTheProgramsAndOneOpensItsFeed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The selection handler is called directly with the menu item instead of tapping the
        // drawer.
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_programs))
        assertTrue(TestNet.waitFor { activity.findViewById<RecyclerView>(R.id.programs_recycler_view)?.adapter?.itemCount == 11 })
        val grid = activity.findViewById<RecyclerView>(R.id.programs_recycler_view)
        // The wait's result is ignored; the `!!` below fails if the row never appears.
        TestNet.waitFor(3000) { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Started activities are drained until the ProgramActivity intent turns up, skipping any
        // others.
        val intent = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.component?.className == ProgramActivity::class.java.name }
        // The program at position 1 has the id "primera-manana".
        assertEquals("primera-manana", intent.getStringExtra(ProgramActivity.EXTRA_PROGRAM_ID))

        val program = Robolectric.buildActivity(ProgramActivity::class.java, intent).setup().get()
        val feed = program.findViewById<RecyclerView>(R.id.main_recycler_view)
        val refresh = program.findViewById<SwipeRefreshLayout>(R.id.refresh_notes)
        // slider, header and rail of the program's notes, and the footer
        assertTrue(TestNet.waitFor { feed.adapter!!.itemCount == 4 && !refresh.isRefreshing })
        // The view type codes match those of the home feed: 1 slider, 2 header, 0 rail, 5 footer.
        assertEquals(listOf(1, 2, 0, 5), (0 until 4).map { feed.adapter!!.getItemViewType(it) })
        val item = TestNet.railItem(feed, 2)
        // The first rail item may be either of two notes, so both are accepted.
        assertTrue(item.content!!.contentId in listOf("n101", "n109"))
    }

    @Test
    fun programArticlesLackingAFieldGiveOnlyAnError() = assertEquals(listOf("error"),
        TestNet.callsWithout<Program>("content.json", "programs", "description") { ProgramsApiClient.getPrograms(RuntimeEnvironment.getApplication(), it) })

    @Test
    fun programsShowInTwoColumns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_programs))
        assertTrue(TestNet.waitFor { activity.findViewById<RecyclerView>(R.id.programs_recycler_view)?.findViewHolderForAdapterPosition(1) != null })
        val grid = activity.findViewById<RecyclerView>(R.id.programs_recycler_view)
        // Two columns: the first two items share a top edge, and the second starts at or right of
        // the first's right edge.
        val (first, second) = (0..1).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(first.top, second.top)
        assertTrue(second.left >= first.right)
    }
}
