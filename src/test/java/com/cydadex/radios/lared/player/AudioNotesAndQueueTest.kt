/*
 * Drives audio notes and the queue through MainActivity's live screen and the AudioNoteManager,
 * CustomPlayer and QueueManager singletons. Those singletons outlive each test, so setUp releases
 * the live player, forgets the current note and empties the queue, and tearDown stops any note
 * player. The long test plays the live stream and plays a rail note over it. It then fills the
 * queue from the rail, works the queue sheet's play, seek, pause, delete and clear controls, and
 * shares a rail item. The short tests check that a note player is released, how Content equality
 * works, and QueueManager.cleanUp.
 */
package com.cydadex.radios.lared.player

import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.network.api.model.Content
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 6: a rail note played over the live stream, the queue and its sheet, and share. */
@RunWith(RobolectricTestRunner::class)
class AudioNotesAndQueueTest {
    @Before
    fun setUp() {
        TestNet.start()
        // An 800dp height, so the rails below the live panel get laid out and can be clicked.
        RuntimeEnvironment.setQualifiers("+h800dp")
        CustomPlayer.instance.release()
        AudioNoteManager.instance.uniqueId = null
        QueueManager.instance.removeAll()
    }

    @After
    fun tearDown() {
        AudioNoteManager.instance.player?.stop()
        CustomPlayer.instance.release()
    }

    @Test
    fun aNotePausesTheLiveStreamAndTheQueueSheetPlaysSeeksDeletesAndClears() {
        val app = MyApplication.instance!!
        TestNet.logIn()
        // no match on air: the live panel shows the program's cover
        TestNet.withData("matches.json", mapOf("matches" to emptyList<Any>())) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val cover = activity.findViewById<TextView>(R.id.live_now_cover_title)
            assertTrue(TestNet.waitFor { cover.text.isNotEmpty() })
            // a logged-in user's stream may start by itself at launch
            if (!TestNet.waitFor(3000) { CustomPlayer.instance.player?.playWhenReady == true })
                // Clicking only when autoplay did not start keeps the click from toggling an
                // already playing stream into a stop.
                activity.findViewById<View>(R.id.live_now_play_button).performClick()
            assertTrue(TestNet.waitFor { CustomPlayer.isPlaying() })

            val rail = railItems(activity)
            val note = AudioNoteManager.instance
            // Starting a note must pause the live stream and change the rail item's button text.
            rail[0].listenButton!!.performClick()
            assertTrue(TestNet.waitFor { AudioNoteManager.isPlaying() })
            assertEquals(rail[0].content!!.uniqueId, note.uniqueId)
            assertFalse(CustomPlayer.instance.player!!.playWhenReady)
            assertTrue(rail[0].playButtonText!!.text.startsWith("Detener"))
            // A second click on the same note stops it and hands playback back to the live stream.
            rail[0].listenButton!!.performClick()
            assertFalse(note.player!!.playWhenReady)
            assertTrue(CustomPlayer.instance.player!!.playWhenReady)

            (0..3).forEach { rail[it].addToQueue!!.performClick() }
            // A second click on the fourth item's add button takes it out again, leaving only the
            // first three queued, and the saved preference must agree.
            rail[3].addToQueue!!.performClick()
            val queue = QueueManager.instance.queue
            assertEquals((0..2).map { rail[it].content }, queue)
            assertEquals("Quitar de la lista", rail[0].queueButtonText!!.text)
            // The queue is persisted in shared preferences under "queue"; it is checked by whether
            // each content id appears in the saved string.
            val saved = app.getSharedPreferences(MyApplication.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString("queue", "")!!
            assertTrue(saved.contains(rail[2].content!!.contentId!!) && !saved.contains(rail[3].content!!.contentId!!))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.queue_fragment_container).visibility)

            val sheet = activity.findViewById<RecyclerView>(R.id.queue_fragment)
            // Waits up to three seconds for the RecyclerView to bind position i, then returns that
            // row's view; if it never binds, the double bang throws.
            val row = { i: Int -> TestNet.waitFor(3000) { sheet.findViewHolderForAdapterPosition(i) != null }; sheet.findViewHolderForAdapterPosition(i)!!.itemView }
            // Three queued items give four adapter rows; after a delete, row 2 of three holds
            // clear_list, so the last row carries the list controls.
            assertTrue(TestNet.waitFor { sheet.adapter!!.itemCount == 4 })
            assertEquals(queue[0].title, row(0).findViewById<TextView>(R.id.title).text)
            row(0).findViewById<View>(R.id.play_button).performClick()
            // The note's total time of 00:20 shown here is what the seek below is measured
            // against.
            assertTrue(TestNet.waitFor { AudioNoteManager.isPlaying() && row(0).findViewById<TextView>(R.id.duration).text.endsWith("/00:20") })
            assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.pause_button).visibility)
            val seekBar = row(0).findViewById<SeekBar>(R.id.seek_bar)
            assertTrue(seekBar.isEnabled)
            // Progress 50 is expected to land at or past 10000 ms of the 20-second note, so the
            // bar is read as half the duration.
            shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 50, true)
            assertTrue(TestNet.waitFor { note.player!!.currentPosition >= 10000 && AudioNoteManager.isPlaying() })
            row(0).findViewById<View>(R.id.pause_button).performClick()
            assertFalse(note.player!!.playWhenReady)

            // The queue read earlier is the same list the manager changes, so the delete shows in
            // it directly.
            row(1).findViewById<View>(R.id.delete_button).performClick()
            assertEquals(listOf(rail[0].content, rail[2].content), queue)
            assertTrue(TestNet.waitFor { sheet.adapter!!.itemCount == 3 })
            row(2).findViewById<View>(R.id.clear_list).performClick()
            // A fixed one-second wait lets the confirmation dialog appear before the latest dialog
            // is fetched.
            TestNet.waitFor(1000) { false }
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling the main looper runs the positive button's handler, so the clear and the
            // hiding of the container finish before the asserts.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(QueueManager.instance.queue.isEmpty())
            assertEquals(View.GONE, activity.findViewById<View>(R.id.queue_fragment_container).visibility)

            rail[1].share!!.performClick()
            // Started activities are drained until the chooser, skipping any the screen started
            // earlier; if there is none, first throws.
            val chooser = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(rail[1].content!!.link, shared.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun aNewNoteReleasesThePlayerOfTheNoteBefore() {
        val note = AudioNoteManager.instance
        // The manager needs a context before prepare, and no activity runs in this test to give it
        // one.
        note.context = RuntimeEnvironment.getApplication()
        val url = { id: String -> "https://static.radio-network.example/audio/notas/$id.wav" }
        note.prepare(url("n101"), "n101", "uno", false)
        val first = note.player!!
        note.prepare(url("n102"), "n102", "dos", false)
        // A released player's playback thread ends, so a dead thread shows that the first player
        // was let go when the second note was prepared.
        assertTrue(TestNet.waitFor { !first.playbackLooper.thread.isAlive })
    }

    @Test
    fun contentsAreEqualByIdOnlyAndHashAlike() {
        val content = Content().apply { contentId = "n101" }
        // equals must return false for null and for a non-Content value, even a string equal to
        // the id.
        assertFalse(content.equals(null) || content.equals("n101"))
        // Two Contents with the same id collapse into one set entry, which needs equal hash codes
        // as well as equals.
        assertEquals(setOf(content), hashSetOf(content, Content().apply { contentId = "n101" }))
    }

    @Test
    fun cleanUpKeepsTheQueueForAnIdItLacks() {
        val queued = listOf("n101", "n102").map { id -> Content().apply { contentId = id } }
        queued.forEach { QueueManager.instance.addItem(it) }
        // An id not in the queue leaves the queue's items and order as they were.
        QueueManager.instance.cleanUp("n999")
        assertEquals(queued, QueueManager.instance.queue)
    }

    /**
     * Returns the views of the first four items of the rail that TestNet.railItem finds in the
     * main feed.
     */
    private fun railItems(activity: MainActivity) =
        (0..3).map { TestNet.railItem(activity.findViewById(R.id.main_recycler_view), 4, it) }
}
