/*
 * Shows a grid of program images from a nullable list of Content. Each cell loads its item's
 * mobile player image, and taps are reported by position through OnItemSelectedListener.
 */
package com.cydadex.radios.lared.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.api.model.Content
import com.cydadex.radios.lared.util.ImageWrapper

class ProgramsGridAdapter(
    private val context: Context?,
    private val itemClickListener: OnItemSelectedListener,
    private val programs: List<Content>?
) :
    RecyclerView.Adapter<ProgramsGridAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_programs_grid_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null list, item or image field anywhere along the chain yields a null image URL for
        // ImageWrapper.load instead of an exception here.
        val item = programs?.get(position)

        ImageWrapper.load(context, item?.images?.playerImage?.mobile, holder.image)

        // The listener gets the position captured at bind time, not the item, so the caller must
        // look it up in the same list.
        holder.view.setOnClickListener {
            itemClickListener.onItemSelected(position)
        }
    }

    override fun getItemCount(): Int {
        return programs?.size ?: 0
    }

    interface OnItemSelectedListener {

        fun onItemSelected(position: Int)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view = view
        var image: ImageView = view.findViewById<View>(R.id.programs_grid_item_image) as ImageView
    }
}
