/*
 * Builds one ViewPager page per slide: it inflates the slide layout, loads the slide's desktop
 * image through ImageWrapper, fills the title and description, and wires a tap handler. The
 * outcome of each image load, success or failure, is passed to sliderLoadListener, which lets a
 * host hide a placeholder. Tapping a slide that has a contentId opens its detail in one of two
 * ways. If the context is a ProgramActivity, it starts NewsDetailActivity; otherwise it adds a
 * NoteDetailFragment through the activity's support fragment manager. Each page object is the
 * inflated view itself, which is what isViewFromObject and destroyItem rely on.
 */
package com.cydadex.radios.lared.view.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.NewsDetailActivity
import com.cydadex.radios.lared.activity.ProgramActivity
import com.cydadex.radios.lared.fragment.NoteDetailFragment
import com.cydadex.radios.lared.network.api.model.Slider
import com.cydadex.radios.lared.util.ImageWrapper

/**
 * The list is kept by reference and read on every call, so a caller that refills it and then calls
 * notifyDataSetChanged gets the new slides; a null list gives zero pages.
 */
class SliderPageAdapter (private val sliders: List<Slider>?, private val context: Context?) :
    PagerAdapter() {

    /**
     * Read when each image request finishes, not when it starts, so it only needs to be set before
     * the first load completes.
     */
    var sliderLoadListener: SliderLoad? = null

    interface SliderLoad{
        fun onFinished(success: Boolean)
    }

    override fun getCount(): Int {
        return sliders?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): View {

        // attachToRoot is false because the view is added to the container below; a PagerAdapter
        // must add its own page view.
        val rootView : View = LayoutInflater.from(context).inflate(R.layout.view_slider_item, container, false)

        // The pager only asks for positions from 0 up to getCount() minus one, so this index stays
        // inside a non-null list.
        val item : Slider? = sliders?.get(position)

        val contentImage = rootView.findViewById<ImageView>(R.id.program_image)

        ImageWrapper.load(context, item?.images?.desktop, contentImage, R.drawable.la_red_player_placeholder,
            object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    sliderLoadListener?.onFinished(false)
                    // Returning false from both callbacks lets Glide still put the drawable or
                    // error image on the target; the listener only observes the result.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any,
                    target: Target<Drawable?>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                   sliderLoadListener?.onFinished(true)
                    return false
                }
            })

        val programDescription = rootView.findViewById<TextView>(R.id.description)

        programDescription.text = item?.description

        val programTitle = rootView.findViewById<TextView>(R.id.title)

        programTitle.text = item?.title

        val rootContainer = rootView.findViewById<RelativeLayout>(R.id.root_container)

        rootContainer.setOnClickListener(object: View.OnClickListener{
            // Captures this page's slide, so each page opens its own content no matter which page
            // was built last.
            val clickedSlider : Slider? = item
            override fun onClick(view: View) {
                // A slide without a contentId does nothing when tapped.
                if(clickedSlider != null && clickedSlider.contentId != null) {
                    if (context is ProgramActivity) {
                        context.startActivity(
                            NewsDetailActivity.newIntent(context, clickedSlider.contentId, clickedSlider.link)
                        )
                    } else {
                        // contentFragment holds the most recently opened note fragment.
                        contentFragment = NoteDetailFragment.newInstance(clickedSlider.contentId, clickedSlider.link)
                        showFragment(contentFragment!!)
                    }
                }
            }
        })

        container.addView(rootView)

        return rootView
    }

    /**
     * Tag under which the note fragment is added to main_container.
     */
    val MAIN_FRAGMENT_CONTENT_TAG = "com.cydadex.radios.lared.MAIN_FRAGMENT_CONTENT_TAG"

    var contentFragment: Fragment? = null

    private fun showFragment(fragment: Fragment){
        // The context must be an AppCompatActivity or null; with null, nothing is shown.
        val fragmentManager = (context as AppCompatActivity?)?.supportFragmentManager
        fragmentManager?.let {
            val transaction = fragmentManager.beginTransaction()
            transaction.add(R.id.main_container, fragment, MAIN_FRAGMENT_CONTENT_TAG)
            // With a back stack entry, the back button removes the added note fragment.
            transaction.addToBackStack(NoteDetailFragment.TAG)
            transaction.commit()
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity comparison works because instantiateItem returns the very view it added.
        return view === `object`
    }

    /**
     * Every page is built again after notifyDataSetChanged, so a rebound slider shows its new
     * slides.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the view that instantiateItem returned for this position.
        container.removeView(`object` as View?);
    }
}
