/*
 * Shows the playback queue as a vertical list whose first row is drawn as a sticky header, and
 * keeps it in step with EventBus messages about audio notes. The fragment registers in onCreate
 * and unregisters in onDestroy, so events also arrive while no view exists, and every adapter call
 * is a safe call. The local queue list is shared with QueueAdapter and rebuilt from QueueManager
 * on queue events. Playback events set fields on the adapter (loading flag, time text, seek bar)
 * and then redraw only row 0.
 */
package com.cydadex.radios.lared.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.player.AudioNoteManager
import com.cydadex.radios.lared.player.QueueManager
import com.cydadex.radios.lared.view.adapter.QueueAdapter
import com.cydadex.radios.lared.view.decoration.HeaderItemDecoration

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QueueFragment : Fragment() {

    /**
     * Passed to QueueAdapter by reference, so it must be mutated in place and never reassigned.
     */
    var queue: MutableList<Content> = ArrayList()

    private var recyclerView: RecyclerView? = null
    private var queueAdapter: QueueAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_queue, container, false)


        recyclerView = view.findViewById(R.id.queue_recycler_view)
        // use a linear layout manager
        val layoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = layoutManager

        val context = context
        // The adapter is created only when a context is available; otherwise it stays null and
        // every later adapter call is skipped.
        if (context != null) {
            queueAdapter = QueueAdapter(queue, context)

            (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        recyclerView?.adapter = queueAdapter

        // the first row acts as a sticky header
        recyclerView?.let {
            // The predicate marks only adapter position 0 as the header.
            it.addItemDecoration(HeaderItemDecoration(it) { i -> i == 0 })
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        refreshAdapter()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Messages that match no AudioNoteEvents value give null and are ignored.
        val audioNotesEvent = MessageEvent.AudioNoteEvents.findByValue(event.message)
        if (audioNotesEvent != null) {
            when (audioNotesEvent) {

                MessageEvent.AudioNoteEvents.ADDED_TO_QUEUE -> refreshAdapter()

                MessageEvent.AudioNoteEvents.REMOVED_FROM_QUEUE -> refreshAdapter()

                // Playback events only touch row 0; the queue-changing events above and
                // SENT_TO_TOP rebuild the whole list.
                MessageEvent.AudioNoteEvents.START_PLAYING -> play()

                MessageEvent.AudioNoteEvents.STOP_PLAYING -> pause()

                MessageEvent.AudioNoteEvents.AUDIO_CHANGED -> changeAudio()

                MessageEvent.AudioNoteEvents.TIME_CHANGED -> timeChanged()

                MessageEvent.AudioNoteEvents.END_PLAYING -> pause()

                MessageEvent.AudioNoteEvents.SENT_TO_TOP -> refreshAdapter()

                MessageEvent.AudioNoteEvents.PLAYER_ERROR -> pause()

                else -> {}
            }
        }

    }

    private fun refreshAdapter() {
        queue.clear()
        queue.addAll(QueueManager.getInstance().queue)
        // A blank Content is appended after the real items, so the list always has one more row
        // than QueueManager's queue: 3 queued notes give 4 rows, and an empty queue gives 1.
        queue.add(Content())
        queueAdapter?.notifyDataSetChanged()
    }

    fun play() {
        if (QueueManager.getInstance().queue.size > 0) {
            // The loading flag is cleared only when the note now loaded in AudioNoteManager is at
            // the head of the queue, matched by uniqueId.
            if (QueueManager.getInstance().queue[0].uniqueId == AudioNoteManager.getInstance().uniqueId) {
                queueAdapter?.loading = false
                queueAdapter?.notifyItemChanged(0)
            }
        }
    }

    /**
     * Used for stop, end of playback and player error alike: the flag is cleared and row 0 redrawn
     * without checking which note is loaded.
     */
    fun pause() {
        queueAdapter?.loading = false
        queueAdapter?.notifyItemChanged(0)
    }

    fun changeAudio() {
        // Runs the adapter's clearData, then redraws every row.
        queueAdapter?.clearData()
        queueAdapter?.notifyDataSetChanged()
    }

    fun timeChanged() {
        val totalTime = AudioNoteManager.getInstance().totalTime
        if (totalTime != null) {
            val runTime = AudioNoteManager.getInstance().runTime
            if (runTime != null) {
                // Text is set only when both run time and total time exist; otherwise the previous
                // text stays.
                val value = activity?.getString(R.string.queue_playing_time, runTime, totalTime)
                queueAdapter?.durationText = value.toString()
            }
        }

        val totalDuration: Long? = AudioNoteManager.getInstance().currentDuration
        if (totalDuration != null) {
            val player = AudioNoteManager.getInstance().player
            if (player != null) {
                val currentPosition = player.currentPosition

                if (totalDuration > 0) {
                    // Multiplying before dividing keeps the integer percentage accurate: a
                    // position of 45000 with a duration of 180000 gives 4500000 / 180000 = 25.
                    queueAdapter?.seekBarProgress = (currentPosition * 100 / totalDuration).toInt()
                    queueAdapter?.isBarEnabled = true
                } else {
                    // With a zero or negative duration, the bar is parked at the midpoint and
                    // disabled.
                    queueAdapter?.seekBarProgress = 50
                    queueAdapter?.isBarEnabled = false
                }
            }
        }

        // Row 0 is redrawn on every tick, even when neither block above changed anything.
        queueAdapter?.notifyItemChanged(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        val player = AudioNoteManager.getInstance().player
        // Events keep arriving while paused, so on resume a playing player clears the loading flag
        // and every row is redrawn to match the current state.
        if (player != null && player.isPlaying) {
            queueAdapter?.loading = false
        }

        queueAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // A loading flag left set when the screen is paused is cleared, so the view is not left
        // showing loading.
        if ((queueAdapter?.loading) == true) {
            queueAdapter?.loading = false
            queueAdapter?.notifyDataSetChanged()
        }
    }

}
