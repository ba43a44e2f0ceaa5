/*
 * Checks three dialogs shown on MainActivity's fragment manager. The about dialog is opened from
 * the drawer and looked up by its class name as tag. The hidden debug dialog is shown directly
 * with a given id, then its texts and copy button are checked. A SimpleDialogFragment confirmation
 * shows its title and message and reports its negative button to the listener. The dialog helper
 * returns the DialogFragment under a tag, or null, so each wait can poll until the dialog is
 * showing.
 */
package com.cydadex.radios.lared.fragment.dialog

import android.content.ClipboardManager
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cydadex.radios.lared.BuildConfig
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.util.ApplicationInfo
import com.cydadex.radios.lared.util.TimeUtil
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 15: the about entry shows the version; the debug dialog shows name, version, id and build, and copies the id. */
@RunWith(RobolectricTestRunner::class)
class AboutAndDebugDialogTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun aboutShowsTheVersionAndTheDebugDialogShowsAndCopiesTheId() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view)
        val dialog = { tag: String -> activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment? }

        drawer.menu.performIdentifierAction(R.id.nav_about, 0)
        assertTrue(TestNet.waitFor(3000) { dialog(AboutDialogFragment::class.java.name)?.dialog?.isShowing == true })
        val about = dialog(AboutDialogFragment::class.java.name)!!.dialog as AlertDialog
        // The about message is "Versión" followed by the app version.
        assertEquals("Versión 5.0.3", about.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // A 5 s press on the header image shows this dialog with the Firebase instance id, which needs Play
        // services (here the task fails: MISSING_INSTANCEID_SERVICE); so it is shown as the press's callback does.
        val id = "fcm-token-de-prueba"
        // The dialog is shown under an empty tag, which is the tag the lookups below use.
        HiddenDebugInfoDialogFragment.newInstance(ApplicationInfo.getInfo(activity)["version_name"], id)
            .show(activity.supportFragmentManager, "")
        assertTrue(TestNet.waitFor(3000) { dialog("")?.dialog?.isShowing == true })
        val debug = dialog("")!!.dialog!!
        assertEquals("Radio 5.0.3", debug.findViewById<TextView>(R.id.app_name_version).text.toString())
        assertEquals("ID: $id", debug.findViewById<TextView>(R.id.user_id).text.toString())
        // The build line joins a build number with the date TimeUtil formats from
        // BuildConfig.BUILD_TIME, so the expected text follows the build under test.
        assertEquals("Compilación 1600866636 - " + TimeUtil.getDate(BuildConfig.BUILD_TIME),
            debug.findViewById<TextView>(R.id.build_number_build_date).text.toString())
        // The copy button must put exactly the given id on the clipboard as the first item of the
        // primary clip.
        debug.findViewById<android.view.View>(R.id.id_button_copy_id).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aConfirmationShowsItsTitleAndMessageAndReportsACancel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var cancelled = false
        SimpleDialogFragment.newInstance(2, "Confirmación", "¿Querés vaciar la lista?",
            object : SimpleDialogFragment.OkCancelListener {
                override fun onOkSelected() {}
                override fun onCancelSelected() { cancelled = true }
            }).show(activity.supportFragmentManager, "confirm")
        assertTrue(TestNet.waitFor(3000) { (activity.supportFragmentManager.findFragmentByTag("confirm") as DialogFragment?)?.dialog?.isShowing == true })
        val confirm = (activity.supportFragmentManager.findFragmentByTag("confirm") as DialogFragment).dialog as AlertDialog
        assertEquals("Confirmación", confirm.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("¿Querés vaciar la lista?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button must reach onCancelSelected, which sets the flag.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // This wait gives the callback up to 500 ms; the flag is then asserted separately.
        TestNet.waitFor(500) { cancelled }
        assertTrue(cancelled)
    }
}
