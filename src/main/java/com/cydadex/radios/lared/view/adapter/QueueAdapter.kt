/*
 * Shows the audio queue in a RecyclerView with three kinds of rows. The first row is the playing
 * item, with a seek bar and a duration label. The last row is a clear-queue control, and every row
 * in between is a queued item. The adapter's public vars hold shared playback state that each bind
 * reads, so a caller sets them and then rebinds the rows. Play, pause and delete taps go through
 * playPause to AudioNoteManager.prepare and to QueueManager. Deleting the current item also posts
 * AUDIO_CHANGED on the default EventBus.
 */
package com.cydadex.radios.lared.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.fragment.dialog.SimpleDialogFragment
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.player.AudioNoteManager
import com.cydadex.radios.lared.player.QueueManager
import com.cydadex.radios.lared.util.ViewUtil

import org.greenrobot.eventbus.EventBus

class QueueAdapter(
        private val queue: List<Content>,
        val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Copied onto the playing row's seek bar, but only while that row's content has the player's
     * current uniqueId.
     */
    var seekBarProgress = 0

    var seekBarMax = 0

    /**
     * Shown on the playing row under the same uniqueId condition; clearData resets it to
     * DEFAULT_DURATION_VALUE.
     */
    var durationText = ""

    /**
     * When true, only the playing row shows its spinner. When false, every row hides the spinner
     * and picks its button from the player.
     */
    var loading = false

    /**
     * Applied to the seek bar of every row that has one, on each bind.
     */
    var isBarEnabled = false

    /**
     * The playing and queued layouts share QueueViewHolder, which is why the views that may be
     * missing from one layout are looked up as nullable.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM_PLAYING) {
            val itemViewLayout: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_queue_playing_item, parent, false)
            QueueViewHolder(itemViewLayout)
        } else if (viewType == VIEW_TYPE_CLEAR) {
            val itemViewLayout: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_clear_queue, parent, false)
            ClearListViewHolder(itemViewLayout)
        } else {
            val itemViewLayout: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_queue_item, parent, false)
            QueueViewHolder(itemViewLayout)
        }
    }

    /**
     * Only resets the fields; nothing is redrawn until the caller notifies the adapter.
     */
    fun clearData() {
        seekBarProgress = 0
        seekBarMax = 0
        durationText = DEFAULT_DURATION_VALUE
    }

    override fun getItemCount() = queue.size

    /**
     * The clear row binds no content, so the queue element at the last position is never drawn as
     * an item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (getItemViewType(position) == VIEW_TYPE_CLEAR) {
            (holder as ClearListViewHolder).bind()
        } else {
            val item = queue[position]
            with(holder as QueueViewHolder) {
                title.text = item.title
                bind(item, position, context)
            }

        }


    }

    /**
     * Position 0 is checked first. For a queue of size 4, rows 0..3 are playing, queued, queued,
     * clear. For size 1, row 0 is the playing row and no clear row appears.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            PLAYING_ITEM_POSITION -> {
                VIEW_TYPE_ITEM_PLAYING
            }
            queue.size - 1 -> {
                VIEW_TYPE_CLEAR
            }
            else -> {
                VIEW_TYPE_ITEM_QUEUE
            }
        }
    }

    /**
     * The holder passes itself to the dialog as its listener, so OK and Cancel come back here.
     */
    inner class ClearListViewHolder(var view: View) : RecyclerView.ViewHolder(view), SimpleDialogFragment.OkCancelListener {
        var clearList: LinearLayout = view.findViewById(R.id.clear_list)

        fun bind() {

            clearList.setOnClickListener {
                // If the adapter's context is not a MainActivity, the tap does nothing.
                val activity = context as? MainActivity
                activity?.supportFragmentManager?.also { fragmentManager ->

                    SimpleDialogFragment.newInstance(2,
                            context.getString(R.string.confirmation),
                            context.getString(R.string.clear_queue_confirmation),
                            this
                    ).show(fragmentManager, "")
                }
            }
        }

        /**
         * If audio is playing and the queue is not empty, prepare is first called again for the
         * head item, with sendToTop false. The stream url is preferred over streamUrl. The whole
         * queue is removed after that.
         */
        override fun onOkSelected() {
            if (AudioNoteManager.isPlaying() && QueueManager.getInstance().queue.size > 0) {
                val item = QueueManager.getInstance().queue[0]
                val audioStream = if (item.streaming?.url != null) item.streaming?.url else item.streamUrl
                if (audioStream != null) {
                    AudioNoteManager.getInstance().prepare(audioStream, item.uniqueId, item.title, false)
                }
            }
            QueueManager.getInstance().removeAll()
        }

        override fun onCancelSelected() {
            //do nothing
        }
    }

    inner class QueueViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var playButton = view.findViewById<View>(R.id.play_button) as ImageView
        var pauseButton = view.findViewById<View>(R.id.pause_button) as ImageView
        var deleteButton = view.findViewById<View>(R.id.delete_button) as? ImageView
        var loadingProgressBar = view.findViewById<View>(R.id.loading_audio) as ProgressBar
        var title = view.findViewById<View>(R.id.title) as TextView
        var duration = view.findViewById<View>(R.id.duration) as? TextView
        var seekBar = view.findViewById<View>(R.id.seek_bar) as? SeekBar
        var titleContainer: LinearLayout? = view.findViewById(R.id.title_container)
        var shareButton: ImageView? = view.findViewById(R.id.share)


        /**
         * Listeners are set again on every bind, so a recycled view always acts on the content it
         * now shows.
         */
        fun bind(content: Content, queuePosition: Int, context: Context) {


            val padding = (context.resources.getDimension(R.dimen.seek_bar_queue_padding)).toInt()
            seekBar?.setPadding(padding, 0, padding, 0)

            // Shows the pause control right away, without waiting for the player to report a
            // state.
            playButton.setOnClickListener {
                playPause(content)

                showPauseControl()
            }

            shareButton?.setOnClickListener {
                ViewUtil.shareArticle(content.link, context)
            }

            pauseButton.setOnClickListener {
                playPause(content)
                showPlayControl()
            }


            // Button visibility set here can be overwritten by the play/pause branch below.
            if (!loading) {
                hideProgressBar()
            } else {
                if (queuePosition == PLAYING_ITEM_POSITION) {
                    showProgressBar()
                }
            }

            // If this content is current and playing, it is toggled through playPause before
            // removal. The event is posted only if its id still matches the player's uniqueId
            // after removal.
            deleteButton?.setOnClickListener {
                if (content.uniqueId == AudioNoteManager.getInstance().uniqueId) {
                    val player = AudioNoteManager.getInstance().player
                    if (player != null && player.isPlaying) {
                        playPause(content)
                    }
                }

                QueueManager.getInstance().removeItem(content)

                if (content.uniqueId == AudioNoteManager.getInstance().uniqueId) {
                    EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.AUDIO_CHANGED.toString()))
                }
            }

            // There are three cases. The playing row showing the current audio gets the shared
            // progress and duration. The playing row showing other content gets zeroed values.
            // Queued rows always show play.
            if (queuePosition == PLAYING_ITEM_POSITION) {
                if (content.uniqueId == AudioNoteManager.getInstance().uniqueId) {

                    seekBar?.progress = seekBarProgress
                    duration?.text = durationText

                    val player = AudioNoteManager.getInstance().player

                    // Decided here by playWhenReady, whereas checkIsPlaying uses isPlaying.
                    if (player != null && player.playWhenReady) {
                        showPauseControl()
                    } else {
                        showPlayControl()
                    }

                } else {
                    seekBar?.progress = 0
                    duration?.text = DEFAULT_DURATION_VALUE

                    showPlayControl()
                }
            } else {
                showPlayControl()
            }

            seekBar?.isEnabled = isBarEnabled
            // Only progress changes are forwarded. fromUser is passed on so the manager can tell
            // user drags from updates made in code.
            seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    AudioNoteManager.getInstance().onProgressChanged(progress, fromUser)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }

            })
        }

        /**
         * Prefers streaming.url over streamUrl and returns silently when both are null. sendToTop
         * is true only when the queue is not empty and its head is a different item. For a queue
         * [A, B], tapping B gives true, tapping A gives false, and an empty queue gives false.
         */
        fun playPause(content: Content) {
            val audioStream = if (content.streaming?.url != null) content.streaming?.url else content.streamUrl
            val url = audioStream ?: return

            val sendToTop = QueueManager.getInstance().queue.size > 0
                    && QueueManager.getInstance().queue[0].uniqueId != content.uniqueId

            AudioNoteManager.getInstance().prepare(url, content.uniqueId, content.title, sendToTop)
        }

        /**
         * Hides both buttons so only the spinner shows.
         */
        fun showProgressBar() {
            playButton.visibility = View.GONE
            pauseButton.visibility = View.GONE
            loadingProgressBar.visibility = View.VISIBLE
        }

        fun hideProgressBar() {
            loadingProgressBar.visibility = View.GONE
            checkIsPlaying()
        }

        /**
         * Reads the live player, so a row with no player yet shows play.
         */
        fun checkIsPlaying() {
            val player = AudioNoteManager.getInstance().player
            if (player != null && player.isPlaying) {
                playButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
            } else {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            }
        }

        fun showPlayControl() {
            pauseButton.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }

        fun showPauseControl() {
            playButton.visibility = View.GONE
            pauseButton.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Rows are laid out on the assumption that the playing item sits at index 0 of the queue.
         */
        val PLAYING_ITEM_POSITION = 0; //Playing item is always first in list
        val VIEW_TYPE_ITEM_PLAYING = 1
        val VIEW_TYPE_ITEM_QUEUE = 2
        val VIEW_TYPE_CLEAR = 3

        /**
         * Shown as elapsed/total before any progress is known.
         */
        val DEFAULT_DURATION_VALUE = "00:00/00:00"
    }
}
