/*
 * Shows one audio note fetched by id through ContentApiClient, with its arguments built by
 * newInstance. On creation it registers on the EventBus and switches MainActivity's toolbar from
 * the drawer icon to a tinted back arrow; onCreateView inflates the layout, wires share and starts
 * the request, and showContent fills image, title, date, text and the listen button once the reply
 * comes. MessageEvents and showContent both call updateListen, which compares the note's uniqueId
 * with the one AudioNoteManager is playing.
 */
package com.cydadex.radios.lared.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.ContentApiClient
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.player.AudioNoteManager
import com.cydadex.radios.lared.util.ImageWrapper
import com.cydadex.radios.lared.util.TimeUtil
import com.cydadex.radios.lared.util.ViewUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One audio note, loaded by id: image, title, date, text, its audio and share. Shown over the main
 * content with a back stack entry; MainActivity's toolbar button pops it while the back arrow shows.
 */
class NoteDetailFragment : Fragment() {

    /**
     * Set only in showContent; while it is null the label always reads listen.
     */
    private var content: Content? = null
    /**
     * Kept as a field so updateListen can reach the label from EventBus callbacks; null before
     * onCreateView.
     */
    private var listenText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        (activity as? MainActivity)?.let {
            // Skipped when the host is not MainActivity; the drawer indicator is turned off so the
            // up arrow takes its place.
            it.toggle?.isDrawerIndicatorEnabled = false
            val arrowBack = ContextCompat.getDrawable(it, R.drawable.arrow_back)
            arrowBack?.setColorFilter(ContextCompat.getColor(it, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.supportActionBar?.setHomeAsUpIndicator(arrowBack)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_note_detail, container, false)
        listenText = view.findViewById(R.id.note_detail_listen_text)
        view.findViewById<View>(R.id.note_detail_share).setOnClickListener {
            ViewUtil.shareArticle(arguments?.getString(ARG_ARTICLE_LINK), context)
        }
        // requireArguments and !! throw for a fragment created without the arguments newInstance
        // sets.
        ContentApiClient.getContent(context, requireArguments().getString(ARG_NOTE_ID)!!, object : RequestEntityListener<Content> {
            override fun onResponse(response: Content) {
                // A reply that arrives after the fragment was removed is dropped.
                if (isAdded) showContent(view, response)
            }

            override fun onError(exception: RequestException) {
                // On failure the spinner is hidden and a toast shown only while a context exists;
                // the rest of the layout stays empty.
                view.findViewById<View>(R.id.note_detail_progress).visibility = View.GONE
                context?.let { Toast.makeText(it, R.string.content_error, Toast.LENGTH_SHORT).show() }
            }
        })
        return view
    }

    private fun showContent(view: View, content: Content) {
        this.content = content
        view.findViewById<View>(R.id.note_detail_progress).visibility = View.GONE
        ImageWrapper.load(context, content.images?.desktop, view.findViewById<ImageView>(R.id.note_detail_image))
        view.findViewById<TextView>(R.id.note_detail_title).text = content.title
        // Without a publishing date the time view keeps its layout text.
        content.publishingDate?.let { view.findViewById<TextView>(R.id.note_detail_time).text = TimeUtil.millisecondsToDate(it) }
        // The rich HTML description wins; the plain one is used only when richDescription is null.
        view.findViewById<TextView>(R.id.note_detail_description).text =
            content.richDescription?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).trim() } ?: content.description
        // The streaming object's URL is preferred over streamUrl; with neither, the listen button
        // is hidden.
        val url = content.streaming?.url ?: content.streamUrl
        val listen = view.findViewById<View>(R.id.note_detail_listen)
        listen.visibility = if (url != null) View.VISIBLE else View.GONE
        listen.setOnClickListener {
            url?.let { AudioNoteManager.instance.prepare(it, content.uniqueId, content.title, false) }
        }
        updateListen()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        updateListen()
    }

    private fun updateListen() {
        // The null check matters: without it, a note not yet loaded would compare a null id with a
        // null current id and the label would read stop.
        val playing = content != null && content?.uniqueId == AudioNoteManager.instance.uniqueId
                && AudioNoteManager.instance.player?.playWhenReady == true
        listenText?.setText(if (playing) R.string.stop else R.string.listen)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        val TAG: String = NoteDetailFragment::class.java.simpleName
        private const val ARG_NOTE_ID = "noteId"
        private const val ARG_ARTICLE_LINK = "articleLink"

        fun newInstance(noteId: String, articleLink: String?): Fragment {
            val fragment = NoteDetailFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_NOTE_ID, noteId)
                putString(ARG_ARTICLE_LINK, articleLink)
            }
            return fragment
        }
    }
}
