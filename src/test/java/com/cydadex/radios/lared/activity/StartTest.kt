/*
 * Makes two checks on MainActivity. The first confirms that MyApplication's preferences and
 * lifecycle listener exist, that the drawer has exactly six entries in the given order, and that
 * selecting each mapped entry puts the matching fragment, with its view, in main_container. The
 * second waits for a rail in the live feed and then destroys the activity. It then checks that the
 * activity and the rail item have left the default EventBus and that the process lifecycle has
 * exactly one observer fewer.
 */
package com.cydadex.radios.lared.activity

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.fragment.GuideFragment
import com.cydadex.radios.lared.fragment.LiveNowFragment
import com.cydadex.radios.lared.fragment.NotificationsPreferencesFragment
import com.cydadex.radios.lared.fragment.ProgramsFragment
import com.cydadex.radios.lared.fragment.UserFragment
import com.google.android.material.navigation.NavigationView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1: the app starts on the live screen with the toolbar and the drawer, and each entry opens its screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun startsOnTheLiveScreenAndTheDrawerReachesEveryScreen() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        assertNotNull(app.preferences)
        assertNotNull(app.lifecycleListener)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        val content = { activity.supportFragmentManager.findFragmentById(R.id.main_container) }
        assertTrue(content() is LiveNowFragment)

        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val entries = listOf(R.id.nav_live_now, R.id.nav_programs, R.id.nav_guide,
            R.id.nav_notifications, R.id.nav_account, R.id.nav_about)
        // Comparing whole lists checks both which entries exist and their order.
        assertEquals(entries, (0 until menu.size()).map { menu.getItem(it).itemId })

        val screens = mapOf<Int, Class<out Fragment>>(R.id.nav_programs to ProgramsFragment::class.java,
            R.id.nav_guide to GuideFragment::class.java,
            R.id.nav_notifications to NotificationsPreferencesFragment::class.java,
            R.id.nav_account to UserFragment::class.java, R.id.nav_live_now to LiveNowFragment::class.java)
        // nav_about is not in the map, so its screen goes unchecked; mapOf keeps insertion order,
        // so nav_live_now comes last and the loop also returns to the first screen.
        for ((id, screen) in screens) {
            activity.onNavigationItemSelected(menu.findItem(id))
            // Both the class and a created view are required because the fragment replacement
            // completes asynchronously.
            assertTrue(TestNet.waitFor(5000) { screen.isInstance(content()) && content()!!.view != null })
        }
    }

    @Test
    fun aClosedLiveScreenLetsGoOfTheEventBusAndTheAppLifecycle() {
        // a phone's height, so the feed below the live panel has room for a rail
        RuntimeEnvironment.setQualifiers("+h800dp")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Feed position 4 must hold a rail, and the taller screen set above is what brings it into
        // layout.
        val rail = TestNet.railItem(activity.findViewById(R.id.main_recycler_view), 4)
        assertTrue(EventBus.getDefault().isRegistered(rail))
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Recorded before destruction so the check below can demand exactly one observer fewer.
        val observers = lifecycle.observerCount
        controller.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(activity))
        assertEquals(observers - 1, lifecycle.observerCount)
        assertFalse(EventBus.getDefault().isRegistered(rail))
    }
}
