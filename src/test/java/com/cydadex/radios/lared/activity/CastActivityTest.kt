/*
 * Launches MainActivity and checks three things about the toolbar menu: it gains the media route
 * item, that item is backed by MediaRouteActionProvider with a MediaRouteButton as its action
 * view, and the activity keeps that same item in mediaRouteMenuItem.
 */
package com.cydadex.radios.lared.activity

import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 14: the live screen's toolbar carries the cast menu with its media route button. */
@RunWith(RobolectricTestRunner::class)
class CastActivityTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun theLiveScreenOffersTheCastButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // The item appears only after setup, so the test polls for up to three seconds before it
        // inspects the item.
        assertTrue(TestNet.waitFor(3000) { menu.findItem(R.id.media_route_menu_item) != null })
        val item = menu.findItem(R.id.media_route_menu_item)
        assertTrue(MenuItemCompat.getActionProvider(item) is MediaRouteActionProvider)
        assertTrue(item.actionView is MediaRouteButton)
        assertTrue(activity.mediaRouteMenuItem === item)
    }
}
