/*
 * Opens the notifications settings from the drawer and toggles its switches. Each toggle is
 * checked against what Firebase Messaging and OneSignal kept in SharedPreferences: the last queued
 * topic operation and the pending tags. The rows and click helpers read the titles of the list's
 * attached child views. The test also checks that the summary counts follow the switches after
 * going back. Finally the system notification permission is turned off through the
 * NotificationManager shadow, and a switch must then lead to a dialog and the app notification
 * settings.
 */
package com.cydadex.radios.lared.fragment

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 10: the switches keep the Firebase topics and OneSignal tags in step, the counts follow, and blocked system notifications lead to the settings. */
@RunWith(RobolectricTestRunner::class)
class NotificationsPreferencesFragmentTest {
    @Before
    fun setUp() = TestNet.start()

    /**
     * Only attached children are returned, so rows scrolled out of view are not included.
     */
    private fun views(screen: PreferenceFragmentCompat) = screen.listView.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun rows(screen: PreferenceFragmentCompat) =
        views(screen).mapNotNull { it.findViewById<TextView>(android.R.id.title)?.text?.toString() }

    private fun click(screen: PreferenceFragmentCompat, title: String) {
        // The title is matched by prefix because summary rows carry counts such as "(0/5)". The
        // click also waits until the list has stopped animating.
        assertTrue(TestNet.waitFor(3000) { rows(screen).any { it.startsWith(title) } && !screen.listView.isAnimating })
        views(screen).first { it.findViewById<TextView>(android.R.id.title)?.text?.startsWith(title) == true }.performClick()
    }

    /** Pending topic operations that Firebase Messaging keeps until its server answers ("S!topic", "U!topic"). */
    private fun lastTopicOperation() = FirebaseApp.getInstance().applicationContext
        .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "")!!.substringAfterLast(',')

    /** The tags OneSignal keeps to send to its server, saved as it saves them when the app loses focus. */
    private fun oneSignalTags(): JSONObject {
        // The private static persist method is called by reflection with a null receiver, so the
        // tags are written to preferences.
        Class.forName("com.onesignal.OneSignalStateSynchronizer").getDeclaredMethod("persist").apply { isAccessible = true }.invoke(null)
        return RuntimeEnvironment.getApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
            .getString("ONESIGNAL_USERSTATE_SYNCVALYES_TOSYNC_STATE", null)?.let { JSONObject(it).optJSONObject("tags") } ?: JSONObject()
    }

    @Test
    fun switchesKeepTopicsAndTagsInStepAndTheCountsFollow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_notifications, 0)
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.main_container) as PreferenceFragmentCompat }
        assertTrue(TestNet.waitFor { shown() is NotificationsPreferencesFragment && "Equipos (0/5)" in rows(shown()) })
        val settings = shown()
        // Each count starts at zero out of the number of choices in that group.
        assertEquals(listOf("Recibir notificaciones", "Tipos de notificación (0/4)", "Competencias (0/4)", "Equipos (0/5)"), rows(settings))

        click(settings, "Equipos")
        // The six rows are the group header plus five teams.
        assertTrue(TestNet.waitFor(3000) { shown() is SegmentNotificationsPreferenceFragment && rows(shown()).size == 6 })
        val teams = shown()
        assertEquals(listOf("Equipos", "Atlético del Sur", "Deportivo Norte", "Club Social Ribereño", "Unión del Oeste", "Sportivo Central"), rows(teams))
        click(teams, "Deportivo Norte")
        // Switching a team on queues "S!" for its topic and sets its OneSignal tag to the team
        // name. Switching it off queues "U!" and leaves the tag empty.
        assertTrue(TestNet.waitFor(3000) { lastTopicOperation() == "S!equipo_202" && oneSignalTags().optString("equipo_202") == "Deportivo Norte" })
        click(teams, "Deportivo Norte")
        assertTrue(TestNet.waitFor(3000) { lastTopicOperation() == "U!equipo_202" && oneSignalTags().optString("equipo_202").isEmpty() })
        // Sportivo Central is left on, so after going back the same settings screen must read
        // "Equipos (1/5)".
        click(teams, "Sportivo Central")
        activity.onBackPressed()
        assertTrue(TestNet.waitFor(3000) { shown() === settings && "Equipos (1/5)" in rows(settings) })

        click(settings, "Recibir notificaciones")
        assertTrue(TestNet.waitFor(3000) { lastTopicOperation() == "S!enable_notifications" })
        click(settings, "Recibir notificaciones")
        assertTrue(TestNet.waitFor(3000) { lastTopicOperation() == "U!enable_notifications" })

        // With system notifications blocked, turning the main switch on brings up the error dialog
        // instead.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        click(settings, "Recibir notificaciones")
        TestNet.waitFor(1000) { false }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.error_notif_disabled_msg), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestNet.waitFor(500) { false }
        // generateSequence stops at the first null, so every started activity is checked and the
        // assertion fails if none opens the app notification settings.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .any { it.intent.action == "android.settings.APP_NOTIFICATION_SETTINGS" })
    }
}
