/*
 * Checks the live match panel by serving one built match through matches.json, with its kick-off
 * placed relative to the backend's clock. The panel then shows a countdown, play in progress, a
 * finish on penalties, or gives way to the program again. The panel helper builds MainActivity and
 * waits until the panel is visible and filled. Nested TestNet.withData blocks swap the data
 * mid-test, and advancing the main looper one minute lets the panel pick up the new data. The tall
 * h1200dp qualifier gives room for the panel and its events list. The last test checks
 * IncidentTimeComparator on its own.
 */
package com.cydadex.radios.lared.fragment

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.network.api.model.Incident
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Job 4: the live match panel ("minuto a minuto") on the live screen, from the backend's current match. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MatchPanelTest {
    @Before
    fun setUp() = TestNet.start()

    private fun incident(minute: Int, type: String, position: String, player: String) =
        mapOf("timeMin" to minute, "type" to type, "position" to position, "playerName" to player)

    /** The current match, its kick-off [kickoffIn] minutes from now (negative: already played). */
    private fun match(kickoffIn: Long) = mapOf("matches" to listOf(mapOf(
        "id" to "local-visitante", "kickoffOffsetMinutes" to TestNet.backendMinutes() + kickoffIn,
        "tournament" to "Copa de Prueba", "homeName" to "Local FC", "awayName" to "Visitante FC",
        "stadium" to "Estadio de Prueba", "aggregate" to "3 - 2", "penalties" to mapOf("home" to 4, "away" to 3),
        "officials" to listOf(mapOf("firstName" to "Pablo", "lastName" to "Ríos", "role" to "assistant"),
            mapOf("firstName" to "Martín", "lastName" to "Gómez", "role" to "main")),
        "incidents" to listOf(incident(10, "G", "HOME", "Juan Pereyra"), incident(52, "YC", "HOME", "Lucas Romero"),
            incident(30, "YC", "AWAY", "Nicolás Acosta"), incident(50, "G", "AWAY", "Santiago Medina"),
            incident(80, "YC", "HOME", "Ezequiel Díaz")))))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility

    private fun panel(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home name is awaited as well as visibility, so the panel's fields are filled before
        // the tests read them.
        assertTrue(TestNet.waitFor { activity.shown(R.id.root_m_a_m_layout) == View.VISIBLE && activity.text(R.id.home_name).isNotEmpty() })
        return activity
    }

    @Test
    fun showsTheMatchInPlayAndItsIncidents() = TestNet.withData("matches.json", match(-70)) {
        val activity = panel()
        assertEquals("Local FC", activity.text(R.id.home_name))
        assertEquals("Visitante FC", activity.text(R.id.away_name))
        assertEquals("Copa de Prueba", activity.text(R.id.tournament_name))
        // Only the two "G" incidents count, 10' HOME and 50' AWAY, giving 1 - 1; the yellow cards
        // do not change the score.
        assertEquals("1 - 1", activity.text(R.id.game_score))
        // Either minute is accepted because the clock may tick over while the test runs.
        assertTrue(activity.text(R.id.game_state) in setOf("56'", "57'"))
        assertEquals("Segundo tiempo", activity.text(R.id.period))
        // The referee is the official with role "main", shown as first name then last name.
        assertEquals("Martín Gómez", activity.text(R.id.referee))
        assertEquals("Estadio de Prueba", activity.text(R.id.stadium))
        assertEquals("3 - 2", activity.text(R.id.global_score))
        assertEquals(View.VISIBLE, activity.shown(R.id.label_global))
        // The penalty score stays hidden while the match is in play, even though the data carries
        // penalties.
        assertEquals(View.INVISIBLE, activity.shown(R.id.penalty_score))
        assertEquals(View.GONE, activity.shown(R.id.live_now_cover_image))
        val shields = listOf(R.id.home_image, R.id.away_image).map { activity.findViewById<ImageView>(it) }
        assertTrue(TestNet.waitFor { shields.all { it.drawable is BitmapDrawable } })

        val events = activity.findViewById<RecyclerView>(R.id.recyclerViewEvents)
        // The events list starts collapsed at height 0 and opens when titleEvents is clicked.
        assertEquals(0, events.height)
        activity.findViewById<View>(R.id.titleEvents).performClick()
        assertTrue(TestNet.waitFor(2000) { events.height > 0 && events.childCount == 4 })
        val minutes = (0 until events.childCount).map { events.getChildAt(it).findViewById<TextView>(R.id.eventTime).text.toString() }
        // The rows are ordered latest first. The 80' card, later than the shown minute, is not
        // among them.
        assertEquals(listOf("52'", "50'", "30'", "10'"), minutes)
        activity.findViewById<View>(R.id.titleEvents).performClick()
        assertTrue(TestNet.waitFor(2000) { events.height == 0 })
    }

    @Test
    fun followsTheMatchFromTheCountdownToPenaltiesAndBackToTheProgram() = TestNet.withData("matches.json", match(90)) {
        val activity = panel()
        assertTrue(activity.text(R.id.game_state).startsWith("Comienza en 1 h "))
        assertEquals("- - -", activity.text(R.id.game_score))
        assertEquals(View.VISIBLE, activity.shown(R.id.start_time_game))
        assertEquals(View.VISIBLE, activity.shown(R.id.advertising_plaque_container))
        assertEquals(View.GONE, activity.shown(R.id.info_container_mam))

        // At 130 minutes after kick-off the match has ended. The goals give 1 - 1 and the
        // penalties 4 to 3, so only the home winner mark shows.
        TestNet.withData("matches.json", match(-130)) {
            // One minute of main looper time lets the panel read the swapped data.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            assertTrue(TestNet.waitFor { activity.text(R.id.game_state) == "Finalizado" })
            assertEquals("1 - 1", activity.text(R.id.game_score))
            assertEquals("(4) - (3)", activity.text(R.id.penalty_score))
            assertEquals("por penales", activity.text(R.id.how_finished))
            assertEquals(View.VISIBLE, activity.shown(R.id.home_winner))
            assertEquals(View.GONE, activity.shown(R.id.away_winner))
            assertEquals(View.VISIBLE, activity.shown(R.id.info_container_mam))

            // An empty matches list must hide the panel and bring back the program's cover and
            // title.
            TestNet.withData("matches.json", mapOf("matches" to emptyList<Any>())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
                assertTrue(TestNet.waitFor {
                    activity.shown(R.id.root_m_a_m_layout) == View.GONE && activity.text(R.id.live_now_cover_title).isNotEmpty()
                })
                assertEquals(View.VISIBLE, activity.shown(R.id.live_now_cover_image))
            }
        }
    }

    @Test
    fun incidentsWithoutAMinuteGoAfterTheTimedOnes() {
        // Timed incidents sort latest first, and one without a minute goes last: 5, null, 10 sorts
        // to 10, 5, null.
        val incidents = listOf(5, null, 10).map { Incident().apply { timeMin = it } }
        assertEquals(listOf(10, 5, null), incidents.sortedWith(IncidentTimeComparator).map { it.timeMin })
    }
}
