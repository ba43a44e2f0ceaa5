/*
 * Renders a mixed home feed from one list of Content items, picking a row layout from each item's
 * type string. getItemViewType maps that string to a private int code, onCreateViewHolder builds
 * the matching holder, and onBindViewHolder casts it back by the same string, so the two mappings
 * must stay in step. Ad rows get a callback that redraws the whole list, and mamVisibilityChanged
 * stores a shared flag before doing the same.
 */
package com.cydadex.radios.lared.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.api.ContentApiClient
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.view.adapter.viewHolder.AdsViewHolder
import com.cydadex.radios.lared.view.adapter.viewHolder.FooterViewHolder
import com.cydadex.radios.lared.view.adapter.viewHolder.NotesHeaderHolder
import com.cydadex.radios.lared.view.adapter.viewHolder.RailViewHolder
import com.cydadex.radios.lared.view.adapter.viewHolder.SliderViewHolder
import com.cydadex.radios.lared.view.adapter.viewHolder.WeatherViewHolder

/**
 * A null contents list shows as empty, because getItemCount returns 0 and RecyclerView then never
 * asks for a position.
 */
class HomeContentAdapter(private val contents: ArrayList<Content>?, private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Internal view type codes, each chosen from an item type string: the strings below or
         * ContentApiClient's TYPE_RAIL and TYPE_SLIDER.
         */
        private const val CONTENT_VIEW_TYPE_RAIL = 0
        private const val CONTENT_VIEW_TYPE_SLIDER = 1
        private const val CONTENT_VIEW_TYPE_HEADER = 2
        private const val CONTENT_VIEW_TYPE_WEATHER = 3
        private const val CONTENT_VIEW_TYPE_ADS = 4
        private const val CONTENT_VIEW_TYPE_FOOTER = 5

        val CONTENT_TYPE_HEADER = "HEADER"
        val CONTENT_TYPE_WEATHER = "WEATHER"
        val CONTENT_TYPE_ADS = "ADS"
        val CONTENT_TYPE_FOOTER = "FOOTER"

        /**
         * These flags live in the companion object, so every adapter instance in the process
         * shares them.
         */
        var isShowingMAM = false
        var isShowingAd = false
    }

    interface AdChanged {
        fun adStateChanged()
    }

    interface ScrollAd {
        fun onScroll()
    }

    /**
     * Each layout is inflated with parent.context, while the rail and slider holders also get the
     * adapter's own context. An unknown code falls back to a rail row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            CONTENT_VIEW_TYPE_RAIL ->
                RailViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.view_rail_list, parent, false),
                    context
                )
            CONTENT_VIEW_TYPE_SLIDER -> SliderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_slider_list, parent, false),
                context
            )
            CONTENT_VIEW_TYPE_HEADER -> NotesHeaderHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_notes_header, parent, false))

            CONTENT_VIEW_TYPE_WEATHER -> WeatherViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_weather_item, parent, false)
            )
            CONTENT_VIEW_TYPE_ADS -> AdsViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_ads_item, parent, false)
            )
            CONTENT_VIEW_TYPE_FOOTER -> FooterViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_footer_item, parent, false))
            else -> RailViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.view_rail_list, parent, false),
                context
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast relies on getItemViewType having mapped this same type to that holder's code.
        // A type with no branch here gets a holder but no bind call.
        when (contents!![position].type) {
            ContentApiClient.TYPE_RAIL -> (holder as RailViewHolder).bind(position, contents[position], contents)
            ContentApiClient.TYPE_SLIDER -> (holder as SliderViewHolder).bind(contents[position])
            CONTENT_TYPE_HEADER -> (holder as NotesHeaderHolder).bind(contents[position])
            // The ad holder calls adStateChanged to trigger a full rebind of every row.
            CONTENT_TYPE_ADS -> (holder as AdsViewHolder).bind(context, object : AdChanged {
                override fun adStateChanged() {
                    notifyDataSetChanged()
                }
            })
            CONTENT_TYPE_WEATHER -> (holder as WeatherViewHolder).bind()
        }
    }

    override fun getItemCount(): Int {
        return contents?.size ?: 0
    }

    /**
     * Example: an item of type "ADS" gives code 4, so onCreateViewHolder builds an AdsViewHolder.
     * An unrecognised type gives code 0 and a rail row.
     */
    override fun getItemViewType(position: Int): Int =
        when (contents!![position].type) {
            ContentApiClient.TYPE_RAIL -> CONTENT_VIEW_TYPE_RAIL
            ContentApiClient.TYPE_SLIDER -> CONTENT_VIEW_TYPE_SLIDER
            CONTENT_TYPE_HEADER -> CONTENT_VIEW_TYPE_HEADER
            CONTENT_TYPE_WEATHER -> CONTENT_VIEW_TYPE_WEATHER
            CONTENT_TYPE_ADS -> CONTENT_VIEW_TYPE_ADS
            CONTENT_TYPE_FOOTER -> CONTENT_VIEW_TYPE_FOOTER
            else -> CONTENT_VIEW_TYPE_RAIL
        }

    /**
     * Sets the shared flag, then calls notifyDataSetChanged so every visible row is rebound after
     * the change.
     */
    fun mamVisibilityChanged(isShowing: Boolean) {
        isShowingMAM = isShowing
        notifyDataSetChanged()
    }

}
