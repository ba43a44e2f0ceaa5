/*
 * Drives MainActivity through three starts, each against different Remote Config data, and checks
 * the update dialog that each start produces. start() zeroes Remote Config's last fetch time so
 * every launch fetches again. It counts the requests the collector has already received and waits
 * until that count grows, so the activity has handled a fresh answer. withData swaps
 * remoteconfig.json only while that one start runs. The cases run in order inside one test, and
 * ShadowDialog keeps the dialogs from earlier starts, so the last check counts two AlertDialogs in
 * total.
 */
package com.cydadex.radios.lared.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.cydadex.radios.lared.TestNet
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 16: below the Remote Config minimum or black-listed, the blocking update dialog shows at start; otherwise nothing. */
@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    @Before
    fun setUp() = TestNet.start()

    /** Starts MainActivity as on a fresh install (no Remote Config fetched yet) and waits for its fetch to be handled. */
    private fun start(): MainActivity {
        // Zeroing this field makes every start look like the first one, so MainActivity fetches
        // again instead of keeping values from an earlier start in the same test.
        FirebaseRemoteConfig::class.java.getDeclaredField("lastFetchMillis").apply { isAccessible = true }
            .setLong(FirebaseRemoteConfig.getInstance(), 0L)
        val fetches = TestNet.received("remoteconfig.firebase-stub.example").length()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestNet.waitFor { TestNet.received("remoteconfig.firebase-stub.example").length() > fetches })
        // The condition is never true, so this always idles the full second, letting the fetched
        // values be applied and any dialog be shown.
        TestNet.waitFor(1000) { false }
        // Drains the started-activity queue so the later nextStartedActivity checks see only what
        // the dialog buttons start.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    private fun updateDialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun updateDialogShowsBelowTheMinimumOrBlackListedAndNothingOtherwise() {
        // A minimum of 5.1.0 with an empty black list: the test expects the app's own version to
        // fall below this minimum.
        val below = TestNet.withData("remoteconfig.json", mapOf("android_min_version" to "5.1.0", "android_black_list" to "")) { start() }
        val dialog = updateDialog()!!
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(below).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.cydadex.radios.lared", store.dataString)
        assertTrue(below.isFinishing)

        // The minimum is now 5.0.0 and the black list holds 5.0.3, so a dialog here has to come
        // from the black list.
        val blackListed = TestNet.withData("remoteconfig.json", mapOf("android_min_version" to "5.0.0", "android_black_list" to "4.9.0,5.0.3")) { start() }
        val second = updateDialog()!!
        assertTrue(second !== dialog && second.isShowing)
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(blackListed).nextStartedActivity)
        assertTrue(blackListed.isFinishing)

        start()
        // A count of two means the third start, with the default data, showed no further dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().count { it is AlertDialog })
        assertFalse(BaseActivity.appNeedsUpdate)
    }
}
