/*
 * Plain holder for the list footer row; it binds no data.
 */
package com.cydadex.radios.lared.view.adapter.viewHolder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
