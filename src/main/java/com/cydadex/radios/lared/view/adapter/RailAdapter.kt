/*
 * Shows a list of Content items as rows with listen, queue and share controls, and keeps each row
 * in step with the shared audio player and queue. The adapter inflates view_rail_item rows and
 * hands each Content to a RailViewHolder. The holder wires its buttons to the AudioNoteManager and
 * QueueManager singletons and redraws itself from their state. Player and queue changes reach
 * attached rows as EventBus MessageEvents on the main thread. A row tap opens a detail activity
 * when the context is a ProgramActivity, and otherwise adds a detail fragment to the activity's
 * main container.
 */
package com.cydadex.radios.lared.view.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.NewsDetailActivity
import com.cydadex.radios.lared.activity.ProgramActivity
import com.cydadex.radios.lared.fragment.NoteDetailFragment
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.player.AudioNoteManager
import com.cydadex.radios.lared.player.QueueManager
import com.cydadex.radios.lared.util.TimeUtil
import com.cydadex.radios.lared.util.ViewUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A null contents list gives zero rows. The context is passed to every holder for strings and
 * tints, and is used here for navigation and sharing.
 */
class RailAdapter(
        private var contents: ArrayList<Content>?,
        private var context: Context?): RecyclerView.Adapter<RailAdapter.RailViewHolder>() {

    /**
     * Tag under which showFragment adds the detail fragment to the fragment manager.
     */
    val MAIN_FRAGMENT_CONTENT_TAG = "com.cydadex.radios.lared.MAIN_FRAGMENT_CONTENT_TAG"

    /**
     * Holds one row's views and the Content last bound to it. It chooses play/pause and add/remove
     * controls by comparing that Content with the player's loaded note and with the queue.
     */
    class RailViewHolder(
            itemView: View,
            private var context: Context?,
            private var contents: ArrayList<Content>?): RecyclerView.ViewHolder(itemView) {

        var listenButton: LinearLayout? = null
        lateinit var time: TextView
        lateinit var title: TextView
        lateinit var description: TextView
        var play: View? = null
        var pause: View? = null
        var rootContainer: LinearLayout? = null
        var share: LinearLayout? = null
        var playButtonText: TextView? = null
        var addToQueue: LinearLayout? = null
        var addToQueueIcon: View? = null
        var removeFromQueueIcon: View? = null
        var queueButtonText: TextView? = null

        /**
         * Null until the first bind. After that, every redraw decision reads it.
         */
        var content: Content? = null

        init {
            listenButton = itemView.findViewById(R.id.listen_button)
            time = itemView.findViewById(R.id.time)
            title = itemView.findViewById(R.id.title)
            description = itemView.findViewById(R.id.description)
            play = itemView.findViewById(R.id.play_button)
            pause = itemView.findViewById(R.id.pause_button)
            rootContainer = itemView.findViewById(R.id.root_rail_container)
            share = itemView.findViewById(R.id.share)
            playButtonText = itemView.findViewById(R.id.play_button_text)
            addToQueue = itemView.findViewById(R.id.add_to_queue)
            addToQueueIcon = itemView.findViewById(R.id.add_to_queue_button)
            removeFromQueueIcon = itemView.findViewById(R.id.remove_from_queue_button)
            queueButtonText = itemView.findViewById(R.id.add_to_queue_text)

            // Every holder subscribes while its row is attached, so all live rows receive each
            // player event and update their own controls. A row detached from a closed screen is
            // let go; one attached again first catches up with the events it missed.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    EventBus.getDefault().register(this@RailViewHolder)
                    showPlayOrPause()
                    showAddOrRemoveFromQueue()
                }

                override fun onViewDetachedFromWindow(view: View) {
                    EventBus.getDefault().unregister(this@RailViewHolder)
                }
            })
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onMessageEvent(event: MessageEvent) {
            // Messages that map to no AudioNoteEvents value are ignored.
            if (MessageEvent.AudioNoteEvents.findByValue(event.message) != null) {
                when (MessageEvent.AudioNoteEvents.findByValue(event.message)) {
                    // Only the row whose content is the loaded note switches to its pause control.
                    // Stop, audio change and player error send every row back to play.
                    MessageEvent.AudioNoteEvents.START_PLAYING -> {
                        if (content?.uniqueId.equals(AudioNoteManager.instance.uniqueId)) showPauseControl()
                    }
                    MessageEvent.AudioNoteEvents.STOP_PLAYING -> pause()
                    MessageEvent.AudioNoteEvents.REMOVED_FROM_QUEUE -> showAddOrRemoveFromQueue()
                    MessageEvent.AudioNoteEvents.AUDIO_CHANGED -> pause()
                    MessageEvent.AudioNoteEvents.ADDED_TO_QUEUE -> showAddOrRemoveFromQueue()
                    MessageEvent.AudioNoteEvents.TIME_CHANGED -> timeChanged()
                    // The queue is now empty, so the add control is shown without checking
                    // membership.
                    MessageEvent.AudioNoteEvents.CLEANED_QUEUE -> showAddToQueue()
                    MessageEvent.AudioNoteEvents.PLAYER_ERROR -> pause()
                    else -> {}
                }
            }
        }

        /**
         * Called again for each recycled row. The click listeners are replaced on each call, so
         * they act on the newly bound content rather than the previous one.
         */
        fun bind(content: Content?) {
            this.content = content
            title.text = content?.title
            description.text = content?.description
            showPlayOrPause()

            listenButton?.let {
                it.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {


                        // A missing streaming URL becomes an empty string rather than null.
                        val url = content?.streaming?.url ?: ""


                        print("railadapter url" + url)


                        // The title is read back from the TextView, so the player gets the same
                        // text the row shows.
                        AudioNoteManager.instance.prepare(url, content?.uniqueId, title.text.toString(), false)

                    }
                })
            }

            // Without a publishingDate the time text is cleared, so a recycled row does not keep
            // the previous item's date.
            time.text = content?.publishingDate?.let {
                TimeUtil.millisecondsToDate(it)
            }

            // Toggles queue membership. Whether the item is queued is decided by the queue's
            // contains check on the Content.
            addToQueue?.let {
                addToQueue?.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(view: View?) {

                        content?.let {

                            if (QueueManager.instance.queue.contains(content)) {
                            QueueManager.instance.removeItem(content)
                            showAddToQueue()
                            // Removing the note that is currently loaded stops playback
                            if (content?.contentId == AudioNoteManager.instance.uniqueId) {
                                AudioNoteManager.instance.player?.stop()
                                EventBus.getDefault().post(MessageEvent(MessageEvent.AudioNoteEvents.AUDIO_CHANGED.toString()))
                            }
                        } else {
                            QueueManager.instance.addItem(content)
                            showRemoveFromQueue()
                            }

                        }
                    }

                })
            }

            // Queue controls must be redrawn here too, or a recycled row would keep the previous
            // item's add/remove state.
            showAddOrRemoveFromQueue()

        }

        /**
         * Runs on each time tick. The matching row redraws its pause control, which refreshes the
         * elapsed-time label; every other row shows play.
         */
        fun timeChanged() {
            if (content?.uniqueId.equals(AudioNoteManager.instance.uniqueId)) {
                showPauseControl()
            } else {
                showPlayControl()
            }
        }
        fun showAddOrRemoveFromQueue() {
            if (QueueManager.instance.queue.contains(content)) {
                showRemoveFromQueue()
            } else {
                showAddToQueue()
            }
        }

        /**
         * Pause is shown only when this row's note is the loaded one and the player exists with
         * playWhenReady true. A null player, or playWhenReady false, shows play.
         */
        fun showPlayOrPause() {
            if (content?.uniqueId.equals(AudioNoteManager.instance.uniqueId)) {
                if (AudioNoteManager.instance.player?.playWhenReady != null && AudioNoteManager.instance.player?.playWhenReady ?: false) {
                    showPauseControl()
                } else {
                    showPlayControl()
                }
            } else {
                showPlayControl()
            }
        }

        fun showRemoveFromQueue() {
            addToQueueIcon?.visibility = View.GONE
            removeFromQueueIcon?.visibility = View.VISIBLE
            queueButtonText?.text = context?.getString(R.string.remove_from_queue)
        }

        fun showAddToQueue() {
            addToQueueIcon?.visibility = View.VISIBLE
            removeFromQueueIcon?.visibility = View.GONE
            queueButtonText?.text = context?.getString(R.string.add_to_queue)
        }

        fun play() {
            showPauseControl()
        }

        fun pause() {
            showPlayControl()
        }

        fun changeAudio() {
            showPlayControl()
        }

        /**
         * The white tint goes on the listen button, the queue button and the row background. Tints
         * are set only when a context exists and on API 21 or later, the first level with
         * View.setBackgroundTintList.
         */
        fun showPlayControl() {
            playButtonText?.text = context?.getString(R.string.listen)
            play?.visibility = View.VISIBLE
            pause?.visibility = View.GONE
            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val colorStateList = ContextCompat.getColorStateList(context!!, R.color.white)
                listenButton?.backgroundTintList = colorStateList
                addToQueue?.backgroundTintList = colorStateList
                rootContainer?.backgroundTintList = colorStateList
            }
        }

        /**
         * Builds the label as the stop text followed by the played time. With runTime and
         * totalTime both set, queue_playing_time is formatted with both. With only runTime, it
         * uses QueueAdapter.DEFAULT_DURATION_VALUE as the total. With no runTime, the label is the
         * stop text and a trailing space.
         */
        fun showPauseControl() {
            var playingTime = ""
            AudioNoteManager.instance.runTime?.let { runTime ->
                playingTime = context?.getString(R.string.queue_playing_time, runTime, QueueAdapter.DEFAULT_DURATION_VALUE).toString()
                AudioNoteManager.instance.totalTime?.let {
                    playingTime = context?.getString(R.string.queue_playing_time, runTime, it).toString()
                }
            }
            playButtonText?.text = "${context?.getString(R.string.stop)} $playingTime"
            play?.visibility = View.GONE
            pause?.visibility = View.VISIBLE

            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The playing row uses the content_news_background tint, setting it apart from the
                // white rows.
                val colorStateList = ContextCompat.getColorStateList(context!!, R.color.content_news_background)
                listenButton?.backgroundTintList = colorStateList
                addToQueue?.backgroundTintList = colorStateList
                rootContainer?.backgroundTintList = colorStateList
            }
        }
    }

    /**
     * Inflated with attachToRoot false, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RailViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_rail_item, parent, false)

        // Every holder shares the adapter's context and list.
        return RailViewHolder(view, context, contents)
    }

    override fun getItemCount(): Int {
        return contents?.size ?: 0
    }

    /**
     * The click listeners capture the position passed to this call and look up contents at that
     * index when clicked.
     */
    override fun onBindViewHolder(holder: RailViewHolder, position: Int) {
        holder.bind(contents?.get(position))

        holder.rootContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val contentId: String? = contents?.get(position)?.contentId
                val link: String? = contents?.get(position)?.link

                // A row without a contentId does nothing when tapped. The link may be null and is
                // passed on as is.
                contentId?.let {
                    // From a ProgramActivity the detail opens as a new activity. Any other context
                    // goes through showFragment.
                    if (context is ProgramActivity) {
                        context?.let {
                            it.startActivity(NewsDetailActivity.newIntent(context, contentId, link))
                        }
                    } else {
                        val fragment = NoteDetailFragment.newInstance(
                                noteId = contentId,
                                articleLink = link)
                        showFragment(fragment)
                    }
                }
            }
        })

        holder.share?.let {
            it.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // Shares the row's link, which may be null, through ViewUtil using the
                    // adapter's context.
                    ViewUtil.shareArticle(contents?.get(position)?.link, context)
                }

            })
        }
    }

    /**
     * Does nothing unless the context is an AppCompatActivity. The fragment is added on top of
     * main_container rather than replacing its content, and the back-stack entry lets Back remove
     * it. commit() schedules the transaction rather than running it immediately.
     */
    private fun showFragment(fragment: Fragment) {
        val activity: AppCompatActivity? = context as? AppCompatActivity
        val supportFragmentManager: FragmentManager? = activity?.supportFragmentManager
        supportFragmentManager?.let {
            val transaction = it.beginTransaction()
            transaction.add(R.id.main_container, fragment, MAIN_FRAGMENT_CONTENT_TAG)
            transaction.addToBackStack(NoteDetailFragment.TAG)
            transaction.commit()
        }
    }

}
