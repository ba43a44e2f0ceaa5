/*
 * Shows one article fetched by id from NewsApiClient. The intent carries the content id and a
 * share link; once the News arrives, showNews fills the header texts, the media pager, the body
 * built block by block by bodyView, and the listen button that hands the audio URL to
 * AudioNoteManager. The activity stays registered on the EventBus from onCreate to onDestroy, and
 * each MessageEvent re-runs updateListen, so the button reads stop or listen depending on whether
 * this article's audio is the one playing.
 */
package com.cydadex.radios.lared.activity

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.NewsApiClient
import com.cydadex.radios.lared.network.api.model.BodyItem
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.network.api.model.News
import com.cydadex.radios.lared.player.AudioNoteManager
import com.cydadex.radios.lared.util.ImageWrapper
import com.cydadex.radios.lared.util.TimeUtil
import com.cydadex.radios.lared.util.ViewUtil
import com.cydadex.radios.lared.view.ScriptView
import com.cydadex.radios.lared.view.adapter.MediaPagerAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * An article: its media pager, title, caption, date, program, body blocks (text, images and
 * embedded scripts), its audio and share.
 */
class NewsDetailActivity : AppCompatActivity() {

    /**
     * Compared with AudioNoteManager's current uniqueId in updateListen; null when the intent had
     * no id.
     */
    private var contentId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.arrow_back)
        upArrow?.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        // Registered before the request starts, so MessageEvents refresh the listen label for the
        // whole life of the screen.
        EventBus.getDefault().register(this)

        contentId = intent.getStringExtra(EXTRA_CONTENT_ID)
        findViewById<View>(R.id.news_detail_share).setOnClickListener {
            ViewUtil.shareArticle(intent.getStringExtra(EXTRA_LINK), this)
        }
        NewsApiClient.getNewsDetail(this, contentId, object : RequestEntityListener<News> {
            override fun onResponse(response: News) {
                // A reply that arrives after the activity is destroyed is dropped, so no views of
                // a finished screen are touched.
                if (!isDestroyed) showNews(response)
            }

            override fun onError(exception: RequestException) {
                // On error the progress indicator stays visible and only the log records it.
                Log.e(TAG, exception.message.toString())
            }
        })
    }

    private fun showNews(news: News) {
        findViewById<View>(R.id.news_detail_progress).visibility = View.GONE
        findViewById<TextView>(R.id.news_detail_title).text = news.title
        findViewById<TextView>(R.id.news_detail_subtitle).text = news.subtitle
        // As in the news list: a relative time, or the raw text when it does not parse.
        findViewById<TextView>(R.id.news_detail_time).text = TimeUtil.parseTimestamp(news.time)?.let {
            DateUtils.getRelativeTimeSpanString(it.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        } ?: news.time
        findViewById<TextView>(R.id.news_detail_program).text = news.programName

        val pager = findViewById<ViewPager>(R.id.news_detail_media_pager)
        // The pager is hidden when there is no media; a tapped item opens its link only when it
        // has one.
        pager.visibility = if (news.mediaItems.isEmpty()) View.GONE else View.VISIBLE
        pager.adapter = MediaPagerAdapter(this, news.mediaItems) { item ->
            item.linkUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }

        val body = findViewById<LinearLayout>(R.id.news_detail_body)
        // Clearing first keeps a second showNews call from appending the blocks twice.
        body.removeAllViews()
        news.body?.forEach { item -> bodyView(item)?.let { body.addView(it) } }

        val audioUrl = news.audioItem?.linkUrl
        val listen = findViewById<View>(R.id.news_detail_listen)
        // The button shows only when the audio item has a link; the click captures this URL and
        // title.
        listen.visibility = if (audioUrl != null) View.VISIBLE else View.GONE
        listen.setOnClickListener {
            audioUrl?.let { AudioNoteManager.instance.prepare(it, contentId, news.title, false) }
        }
        // Sets the label at once rather than waiting for the next MessageEvent; if this article's
        // audio is already playing, it reads stop.
        updateListen()
    }

    /**
     * Maps a block by its type to HTML text trimmed of outer whitespace, an image passed to
     * ImageWrapper.load, or a ScriptView given the whole item; blocks without content or of other
     * types give null and are skipped.
     */
    private fun bodyView(item: BodyItem): View? {
        val content = item.content ?: return null
        return when (item.type) {
            "text" -> TextView(this).apply { text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY).trim() }
            "imagen" -> ImageView(this).apply {
                adjustViewBounds = true
                ImageWrapper.load(this@NewsDetailActivity, content, this)
            }
            "script" -> ScriptView(this, null).apply { setBodyItem(item) }
            else -> null
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        updateListen()
    }

    private fun updateListen() {
        // Both must hold: AudioNoteManager's current id is this article's and its player is set to
        // play; a paused player or another note gives listen.
        val playing = contentId == AudioNoteManager.instance.uniqueId && AudioNoteManager.instance.player?.playWhenReady == true
        findViewById<TextView>(R.id.news_detail_listen_text).setText(if (playing) R.string.stop else R.string.listen)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        private val TAG = NewsDetailActivity::class.java.simpleName
        private const val EXTRA_CONTENT_ID = "contentId"
        private const val EXTRA_LINK = "link"

        fun newIntent(context: Context?, contentId: String, link: String?): Intent {
            val intent = Intent(context, NewsDetailActivity::class.java)
            intent.putExtra(EXTRA_CONTENT_ID, contentId)
            intent.putExtra(EXTRA_LINK, link)
            return intent
        }
    }
}
