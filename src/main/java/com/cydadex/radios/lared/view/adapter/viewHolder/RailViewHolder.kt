/*
 * The holder owns one ArrayList that its RailAdapter reads, so bind refills that same list in
 * place and notifies the adapter instead of making a new adapter. Nested scrolling is turned off
 * on the inner list. A separator above the rail is shown only when the row just before it in the
 * outer list is also a rail.
 */
package com.cydadex.radios.lared.view.adapter.viewHolder

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.api.ContentApiClient
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.view.adapter.RailAdapter

/**
 * Row that hosts a vertical nested list of content groups through its own RailAdapter.
 */
class RailViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
    var railSeparator: LinearLayout? = null
    var railRecyclerView: RecyclerView
    var contentGroup: ArrayList<Content>? = null
    var adapter: RailAdapter
    var context: Context? = null

    init {
        this.railSeparator = itemView.findViewById(R.id.rail_separator)
        this.railRecyclerView = itemView.findViewById(R.id.rail)
        this.railSeparator?.visibility = View.GONE
        this.railRecyclerView.setNestedScrollingEnabled(false)
        this.railRecyclerView.setLayoutManager(LinearLayoutManager(context))
        this.contentGroup = ArrayList()
        // The adapter keeps this list reference, so the list must only be cleared and refilled,
        // never replaced.
        this.adapter = RailAdapter(this.contentGroup!!, context)
        this.railRecyclerView.setAdapter(adapter)
        this.context = context
    }

    fun bind(position: Int, content: Content?, contents: ArrayList<Content>) {
        // When contentGroups is null, the list keeps whatever the previous bind put in it.
        if (content?.contentGroups != null) {
            contentGroup?.clear()
            contentGroup?.addAll(content?.contentGroups!!)
            adapter.notifyDataSetChanged()
        }

        // For example, at position 3 with contents[2] of type TYPE_RAIL the separator is shown; at
        // position 0 it is always hidden.
        if(position > 0 && contents[position - 1].type == ContentApiClient.TYPE_RAIL)
            this.railSeparator?.visibility = View.VISIBLE
        else
            this.railSeparator?.visibility = View.GONE
    }
}
