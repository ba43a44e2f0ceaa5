package com.cydadex.radios.lared

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.activity.LocationActivity
import com.cydadex.radios.lared.activity.NewsDetailActivity
import com.cydadex.radios.lared.fragment.NoteDetailFragment
import com.cydadex.radios.lared.fragment.WeatherFragment
import com.cydadex.radios.lared.fragment.dialog.AboutDialogFragment
import com.cydadex.radios.lared.fragment.dialog.ProgressDialogFragment
import com.cydadex.radios.lared.view.decoration.HeaderItemDecoration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UiTmpTest {
    @Test
    fun all() {
        TestNet.start()
        val app = RuntimeEnvironment.getApplication()

        // Dialogs + note detail in a plain activity
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AboutDialogFragment.newInstance("Versión 5.0.3").show(act.supportFragmentManager, "a")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        println("about: " + about.findViewById<TextView>(android.R.id.message)?.text + " showing=" + about.isShowing)
        about.dismiss()
        val pd = ProgressDialogFragment.newInstance("Confirmando tu cuenta…")
        pd.show(act.supportFragmentManager, "")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog()
        println("progress: " + d.findViewById<TextView>(R.id.progress_message).text + " cancelable=" + pd.isCancelable)
        pd.dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // Sticky header
        val rv = RecyclerView(act)
        rv.layoutManager = LinearLayoutManager(act)
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(p: ViewGroup, t: Int) = object : RecyclerView.ViewHolder(TextView(p.context).apply { layoutParams = RecyclerView.LayoutParams(-1, 100) }) {}
            override fun getItemCount() = 50
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) { (h.itemView as TextView).text = if (p % 10 == 0) "H$p" else "i$p" }
        }
        var asked = 0
        rv.addItemDecoration(HeaderItemDecoration(rv) { asked++; it % 10 == 0 })
        rv.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 500, 1000)
        rv.scrollBy(0, 1250)
        rv.draw(Canvas(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888)))
        println("header asked=$asked top=" + rv.getChildAdapterPosition(rv.getChildAt(0)))
        // Location
        var chosen: String? = null
        LocationActivity.listener = object : WeatherFragment.OnWeatherListener {
            override fun onLocationChangeClick(key: String) { chosen = key }
        }
        val loc = Robolectric.buildActivity(LocationActivity::class.java).setup().get()
        loc.findViewById<EditText>(R.id.location_search).setText("Bue")
        val list = loc.findViewById<RecyclerView>(R.id.location_recycler_view)
        assertTrue(TestNet.waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        println("location row: " + row.findViewById<TextView>(R.id.location_info_item_title).text + " / " + row.findViewById<TextView>(R.id.location_info_item_subtitle).text)
        row.performClick()
        println("chosen=$chosen finishing=${loc.isFinishing}")
        assertNotNull(chosen); assertTrue(loc.isFinishing)

        val frame = FrameLayout(act); frame.id = View.generateViewId(); act.setContentView(frame)
        act.supportFragmentManager.beginTransaction().add(frame.id, NoteDetailFragment.newInstance("n101", "https://pass-api.example/audio-detail/n101")).commitNow()
        val title = act.findViewById<TextView>(R.id.note_detail_title)
        assertTrue(TestNet.waitFor { title.text.isNotEmpty() })
        println("note: " + title.text + " | " + act.findViewById<TextView>(R.id.note_detail_description).text + " | " + act.findViewById<TextView>(R.id.note_detail_time).text + " listen=" + act.findViewById<TextView>(R.id.note_detail_listen_text).text)

        // News detail
        val news = Robolectric.buildActivity(NewsDetailActivity::class.java, NewsDetailActivity.newIntent(app, "n101", "https://pass-api.example/audio-detail/n101")).setup().get()
        val nt = news.findViewById<TextView>(R.id.news_detail_title)
        assertTrue(TestNet.waitFor { nt.text.isNotEmpty() })
        val body = news.findViewById<ViewGroup>(R.id.news_detail_body)
        println("news: " + nt.text + " | " + news.findViewById<TextView>(R.id.news_detail_subtitle).text + " | " + news.findViewById<TextView>(R.id.news_detail_time).text + " | program=" + news.findViewById<TextView>(R.id.news_detail_program).text + " body=" + body.childCount + " media=" + news.findViewById<androidx.viewpager.widget.ViewPager>(R.id.news_detail_media_pager).adapter?.count + " listen=" + news.findViewById<View>(R.id.news_detail_listen).visibility)

    }
}
