/*
 * Tests the account entry of MainActivity's drawer against the backend TestNet starts. setUp also
 * clears any saved token and opens that entry, so every test begins on the logged-out account
 * screen. page() searches nested fragments through TestNet.fragments, because the login and
 * registration forms sit as pages inside the account screen, while main() is whatever fills
 * main_container. The tests cover a full log in and log out, local validation and server refusals,
 * a refused client token, a Facebook callback that arrives after destruction, a login pending
 * across a recreate, and leaving the account entry and coming back.
 */
package com.cydadex.radios.lared.fragment

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.activity.UserActivity
import com.cydadex.radios.lared.fragment.dialog.ProgressDialogFragment
import com.cydadex.radios.lared.player.StreamingService
import com.facebook.AccessToken
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import org.robolectric.android.controller.ActivityController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 11 from the drawer's account entry: log in, see who is logged in, log out; and the error branches. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The test keeps the controller so it can drive pause, stop and destroy; activity and app are
     * getters, so each read goes through the controller and the application again.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun setUp() {
        TestNet.start()
        PreferencesManager.deleteUserToken()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val menu = activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_account))
    }

    /**
     * Only a page whose view is shown counts, so pages that exist but are off screen are skipped.
     */
    private inline fun <reified T : FacebookLoginFragment> page(): T? = all()
        .filterIsInstance<T>().firstOrNull { it.view?.isShown == true }

    private fun fill(root: View, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> root.findViewById<EditText>(id).setText(text) }

    /**
     * Returns null unless the latest dialog is still showing, so a dismissed error dialog cannot
     * satisfy the next wait.
     */
    private fun dialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun all() = TestNet.fragments(activity.supportFragmentManager)

    /**
     * True while any ProgressDialogFragment is attached anywhere in the hierarchy, which is how
     * the tests detect a leftover spinner.
     */
    private fun progress() = all().any { it is ProgressDialogFragment }

    private fun main() = activity.supportFragmentManager.findFragmentById(R.id.main_container)

    @Test
    fun logsInSeesTheUserAndLogsOut() {
        assertTrue(TestNet.waitFor(5000) { page<LoginFragment>() != null && page<RegistrationFragment>() != null })
        val login = page<LoginFragment>()!!.requireView()
        assertTrue(login.findViewById<View>(R.id.facebook_button) is LoginButton)
        assertTrue(page<RegistrationFragment>()!!.requireView().findViewById<View>(R.id.facebook_button) is LoginButton)

        fill(login, R.id.user to "oyente@radio.example", R.id.password to "escucho123")
        login.findViewById<Button>(R.id.accept_button).performClick()
        // A successful login replaces the account screen with UserDataFragment, whose username
        // text is checked next.
        assertTrue(TestNet.waitFor { main() is UserDataFragment && main()!!.view != null })
        assertNotNull(app.userAccessToken)
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast())
        assertEquals("Conectado como oyente@radio.example",
            main()!!.requireView().findViewById<TextView>(R.id.username).text.toString())

        // Cleared so that the next started service is the one the logout sends, which must carry
        // StreamingService's stop action.
        shadowOf(app).clearStartedServices()
        main()!!.requireView().findViewById<Button>(R.id.close_session).performClick()
        assertNull(app.userAccessToken)
        assertEquals(StreamingService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals(activity.getString(R.string.session_closed), ShadowToast.getTextOfLatestToast())
        // After logout the account screen returns to UserFragment with its login page shown again.
        assertTrue(TestNet.waitFor(5000) { main() is UserFragment && page<LoginFragment>() != null })
    }

    @Test
    fun emptyFieldsSendNothingAndRefusalsShowTheErrorDialog() {
        assertTrue(TestNet.waitFor(5000) { page<LoginFragment>() != null && page<RegistrationFragment>() != null })
        val login = page<LoginFragment>()!!.requireView()
        val registration = page<RegistrationFragment>()!!.requireView()

        fill(login, R.id.user to "oyente@radio.example")
        // One form has a single field filled and the other is empty, so both clicks must fail
        // validation locally, setting field errors and never raising the spinner.
        login.findViewById<Button>(R.id.accept_button).performClick()
        registration.findViewById<Button>(R.id.register).performClick()
        assertEquals(activity.getString(R.string.password_required), login.findViewById<EditText>(R.id.password).error)
        assertEquals(activity.getString(R.string.name_required), registration.findViewById<EditText>(R.id.name).error)
        assertTrue(!progress())

        // A wrong password reaches the server and is refused, which shows the login error dialog
        // and saves no token.
        fill(login, R.id.password to "equivocada")
        login.findViewById<Button>(R.id.accept_button).performClick()
        assertTrue(TestNet.waitFor { dialogMessage() == activity.getString(R.string.error_login_message) })
        assertNull(app.userAccessToken)
        // Dismissed so that dialogMessage reads the registration error next rather than this one.
        ShadowDialog.getLatestDialog().dismiss()

        // Registering the address that logs in elsewhere in these tests must be refused with
        // register_error.
        fill(registration, R.id.name to "Ana", R.id.last_name to "Oyente",
            R.id.username to "oyente@radio.example", R.id.password to "otra")
        registration.findViewById<Button>(R.id.register).performClick()
        assertTrue(TestNet.waitFor { dialogMessage() == activity.getString(R.string.register_error) })
    }

    @Test
    fun aRefusedClientTokenEndsTheRegistrationWithTheErrorDialog() =
        TestNet.withData("users.json", TestNet.data("users.json") + ("clients" to emptyMap<String, Any>())) {
            assertTrue(TestNet.waitFor(5000) { page<RegistrationFragment>() != null })
            val registration = page<RegistrationFragment>()!!.requireView()
            fill(registration, R.id.name to "Ana", R.id.last_name to "Oyente",
                R.id.username to "ana@radio.example", R.id.password to "clave")
            registration.findViewById<Button>(R.id.register).performClick()
            assertTrue(TestNet.waitFor { dialogMessage() == activity.getString(R.string.register_error) })
            assertTrue(!progress())
        }

    @Test
    fun aFacebookRefusalAfterTheScreenIsGoneIsDropped() {
        assertTrue(TestNet.waitFor(5000) { page<LoginFragment>() != null })
        // A hand-built Facebook token passed straight to getTokenFromFacebook starts the backend
        // exchange without the Facebook login UI.
        val token = AccessToken("fb-token", "fb-app", "fb-user", null, null, null, null, null, null, null)
        page<LoginFragment>()!!.getTokenFromFacebook("Ana", LoginResult(token, emptySet(), emptySet()))
        // The activity is destroyed before the answer arrives; the wait only lets the late
        // callback run, and the test passes if that callback throws nothing.
        controller.pause().stop().destroy()
        TestNet.waitFor(3000) { false }
    }

    @Test
    fun aLoginPendingAcrossARotationLeavesNoSpinner() {
        val user = Robolectric.buildActivity(UserActivity::class.java).setup()
        val fragments = { TestNet.fragments(user.get().supportFragmentManager) }
        assertTrue(TestNet.waitFor(5000) { fragments().any { it is LoginFragment && it.view?.isShown == true } })
        val login = fragments().first { it is LoginFragment }.requireView()
        fill(login, R.id.user to "oyente@radio.example", R.id.password to "escucho123")
        login.findViewById<Button>(R.id.accept_button).performClick()
        // The activity is recreated while the login request is still in flight, and the recreated
        // screen must not keep the spinner from before.
        user.recreate()
        assertTrue(TestNet.waitFor(3000) { fragments().none { it is ProgressDialogFragment } })
    }

    @Test
    fun theAccountPagesComeBackOnceAfterLeavingAndReturning() {
        assertTrue(TestNet.waitFor(5000) { page<LoginFragment>() != null })
        val menu = activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_programs))
        // A full second of looper time lets the programs screen replace the account screen before
        // the test returns to it.
        TestNet.waitFor(1000) { false }
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_account))
        assertTrue(TestNet.waitFor(5000) { page<LoginFragment>() != null && page<RegistrationFragment>() != null })
        // Exactly one LoginFragment proves that coming back did not add a second set of pages on
        // top of the restored ones.
        assertEquals(1, all().count { it is LoginFragment })
    }
}
