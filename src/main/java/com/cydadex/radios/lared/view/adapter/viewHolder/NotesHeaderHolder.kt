/*
 * Shows a section header: the content's title in upper case, or empty text when the content or its
 * title is null.
 */
package com.cydadex.radios.lared.view.adapter.viewHolder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.api.model.Content

class NotesHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    var title: TextView

    init{
        this.title = itemView.findViewById(R.id.section_title)
    }

    fun bind(content: Content?){
        // toUpperCase() with no argument uses the device's default locale.
        this.title.text = content?.title?.toUpperCase()
    }
}
