/*
 * Runs registration end to end: it fills and sends the form under the drawer's account entry,
 * reads the confirmation link back from the backend's list of pending users, and launches
 * MainActivity with that link as a VIEW intent. dialog() matches only a showing AlertDialog whose
 * message equals the given string resource, so each wait targets one specific step. setUp deletes
 * any saved token, so both tests begin logged out. The second test checks that a link the backend
 * refuses leads to the retry dialog, and that pressing OK brings up a new one.
 */
package com.cydadex.radios.lared.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.fragment.LoginFragment
import com.cydadex.radios.lared.fragment.RegistrationFragment
import com.google.android.material.navigation.NavigationView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Job 11: a registration, confirmed by the link handed to MainActivity, then used to log in (UserActivity). */
@RunWith(RobolectricTestRunner::class)
class ConfirmRegistrationTest {
    @Before
    fun setUp() {
        TestNet.start()
        PreferencesManager.deleteUserToken()
    }

    private fun dialog(message: Int): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == it.context.getString(message)
    }

    private fun confirm(link: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun registersConfirmsByLinkAndLogsIn() {
        // nanoTime makes the address unique per run, so repeated runs against the same backend
        // never register the same address twice.
        val email = "nueva${System.nanoTime()}@radio.example"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_account))
        // This is a lambda rather than a value because the fragment may not exist yet, so each use
        // looks it up again.
        val form = { TestNet.fragments(main.supportFragmentManager).filterIsInstance<RegistrationFragment>().firstOrNull()?.view }
        assertTrue(TestNet.waitFor(5000) { form() != null })
        mapOf(R.id.name to "Ana", R.id.last_name to "Pérez", R.id.username to email, R.id.password to "clave123")
            .forEach { (id, text) -> form()!!.findViewById<EditText>(id).setText(text) }
        form()!!.findViewById<Button>(R.id.register).performClick()
        assertTrue(TestNet.waitFor { dialog(R.string.email_confirmation) != null })

        // The backend lists pending confirmation links, and single() fails the test unless exactly
        // one of them ends with this run's address.
        val link = JSONArray(URL("https://pass-api.example/v1/users/pending").readText()).let { links ->
            (0 until links.length()).map { links.getString(it) }.single { it.endsWith("/$email") }
        }
        val confirming = confirm(link)
        // A valid link ends in the answer_login dialog, whose positive button must start
        // UserActivity.
        assertTrue(TestNet.waitFor { dialog(R.string.answer_login) != null })
        dialog(R.string.answer_login)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(confirming).nextStartedActivity
        assertEquals(UserActivity::class.java.name, started.component!!.className)

        // The intent that MainActivity started is replayed into UserActivity, which must prefill
        // the user field with the registered address.
        val user = Robolectric.buildActivity(UserActivity::class.java, started).setup().get()
        val login = { TestNet.fragments(user.supportFragmentManager).filterIsInstance<LoginFragment>().firstOrNull()?.view }
        assertTrue(TestNet.waitFor(5000) { login() != null })
        assertEquals(email, login()!!.findViewById<EditText>(R.id.user).text.toString())
        login()!!.findViewById<EditText>(R.id.password).setText("clave123")
        login()!!.findViewById<Button>(R.id.accept_button).performClick()
        // A finished UserActivity together with a token in MyApplication marks a successful login
        // with the new account.
        assertTrue(TestNet.waitFor { user.isFinishing })
        assertNotNull((RuntimeEnvironment.getApplication() as MyApplication).userAccessToken)
    }

    @Test
    fun aBadLinkShowsTheErrorDialogWhoseOkRetries() {
        confirm("https://pass-api.example/confirm/0000/oyente@radio.example")
        assertTrue(TestNet.waitFor { dialog(R.string.answer_retry) != null })
        val first = dialog(R.string.answer_retry)!!
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new dialog must be a different instance from the first one, which shows that OK led
        // to another attempt.
        assertTrue(TestNet.waitFor { dialog(R.string.answer_retry).let { it != null && it !== first } })
    }
}
