/*
 * Opens ProgramActivity for one program, taps the first item of the rail at feed position 2, and
 * replays the started intent into NewsDetailActivity. The article screen must show the same title
 * the rail item displayed, fill its body, show the listen view, and finish on onSupportNavigateUp.
 */
package com.cydadex.radios.lared.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7 from the program screen: a rail item opens the article screen, whose up arrow closes it. */
@RunWith(RobolectricTestRunner::class)
class NewsDetailActivityTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun aProgramRailItemOpensItsArticle() {
        val program = Robolectric.buildActivity(ProgramActivity::class.java,
            ProgramActivity.newIntent(RuntimeEnvironment.getApplication(), "primera-manana")).setup().get()
        val feed = program.findViewById<RecyclerView>(R.id.main_recycler_view)
        // railItem scrolls the rail into view and waits until its first item has bound content, so
        // the click has an article to open.
        val item = TestNet.railItem(feed, 2)
        item.rootContainer!!.performClick()
        val intent = shadowOf(program).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, intent.component!!.className)

        val article = Robolectric.buildActivity(NewsDetailActivity::class.java, intent).setup().get()
        val title = article.findViewById<TextView>(R.id.news_detail_title)
        // The title arrives over the network after setup, so the test waits for it instead of
        // reading it at once.
        assertTrue(TestNet.waitFor { title.text == item.title.text })
        assertTrue(article.findViewById<LinearLayout>(R.id.news_detail_body).childCount > 0)
        assertEquals(View.VISIBLE, article.findViewById<View>(R.id.news_detail_listen).visibility)
        article.onSupportNavigateUp()
        assertTrue(article.isFinishing)
    }
}
