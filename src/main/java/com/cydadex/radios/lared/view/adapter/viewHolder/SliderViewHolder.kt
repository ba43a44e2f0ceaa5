/*
 * Hosts the slider row: a CustomViewPager backed by a SliderPageAdapter over a list this holder
 * owns, with a CircleIndicator following the pages. A placeholder image covers the pager until the
 * first page image finishes loading, whether it succeeds or fails. bind refills the shared list in
 * place and notifies the adapter, so the pages and the indicator dots are rebuilt.
 */
package com.cydadex.radios.lared.view.adapter.viewHolder

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.network.api.model.Slider
import com.cydadex.radios.lared.util.CustomViewPager
import com.cydadex.radios.lared.view.adapter.SliderPageAdapter

import me.relex.circleindicator.CircleIndicator

class SliderViewHolder(
    itemView: View,
    context: Context,
) :
    RecyclerView.ViewHolder(itemView) {
    var sliderViewPager: CustomViewPager
    var placeholderSlider: ImageView
    var adapter: SliderPageAdapter
    var sliders: ArrayList<Slider>

    init {
        placeholderSlider = itemView.findViewById(R.id.placeholder_slider)
        this.sliderViewPager = itemView.findViewById(R.id.slider)
        sliders = ArrayList()
        adapter = SliderPageAdapter(sliders, context)
        // Both success and failure hide the placeholder, so a broken image still uncovers the
        // pager.
        adapter.sliderLoadListener = object: SliderPageAdapter.SliderLoad{
            override fun onFinished(success: Boolean) {
                placeholderSlider.visibility = View.GONE
            }
        }
        this.sliderViewPager.setAdapter(adapter)
        itemView.findViewById<CircleIndicator>(R.id.indicator)
            .setViewPager(this.sliderViewPager)

        val indicator = itemView.findViewById<CircleIndicator>(R.id.indicator)
        // Registering the indicator as an observer lets its dot count follow notifyDataSetChanged
        // after each bind.
        adapter.registerDataSetObserver(indicator.dataSetObserver)
    }

    fun bind(content: Content?) {
        // When sliders is null, the previous slides stay in place.
        if (content?.sliders != null) {
            sliders.clear()
            content?.sliders?.let { sliders.addAll(it) }
            adapter.notifyDataSetChanged()
        }
    }

}
