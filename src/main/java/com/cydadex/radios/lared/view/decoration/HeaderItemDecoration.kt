/*
 * Takes a predicate that marks which adapter positions are headers. It finds the header of the top
 * visible row by walking back from that row's position, builds and caches a bound, measured view
 * for it, and draws that view over the list at the top padding. When the next header row comes
 * closer than the pinned header's height, the pinned header is drawn higher by the overlap. Only
 * the adapter set at construction is observed, so the decoration must be created after the
 * adapter.
 */
package com.cydadex.radios.lared.view.decoration

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the header of the section at the top of the list pinned over it; the next header pushes it
 * up. The drawn header is a bound copy, rebuilt after any adapter change.
 */
class HeaderItemDecoration(
    parent: RecyclerView,
    private val isHeader: (position: Int) -> Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * Cached header position and its view; null makes the next draw rebuild it.
     */
    private var header: Pair<Int, View>? = null

    init {
        parent.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { header = null }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { header = null }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { header = null }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { header = null }
        })
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return
        // Walks back from the top row to the nearest header; with the top row at 7 and headers at
        // 0 and 5, it picks 5, and with none at or above the top row nothing is drawn.
        val headerPosition = (topPosition downTo 0).firstOrNull { isHeader(it) } ?: return
        // The real header row is still fully in place: nothing to pin.
        if (headerPosition == topPosition && topChild.top >= parent.paddingTop) return
        // This gives null only when the list has no adapter.
        val view = headerView(parent, headerPosition) ?: return

        var top = parent.paddingTop
        // Child 0 is the top row already handled, so the search for the next header starts at
        // index 1 and stops at the first header other than the pinned one.
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION && position != headerPosition && isHeader(position)) {
                // With top padding 0 and a header 40 px high, a next header at y 25 moves the
                // pinned one to -15, so it is pushed up; at y 60 it stays at 0.
                if (child.top < top + view.height) top = child.top - view.height
                break
            }
        }
        c.save()
        c.translate(parent.paddingLeft.toFloat(), top.toFloat())
        view.draw(c)
        c.restore()
    }

    private fun headerView(parent: RecyclerView, position: Int): View? {
        header?.let { if (it.first == position) return it.second }
        val adapter = parent.adapter ?: return null
        val holder = adapter.createViewHolder(parent, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        val view = holder.itemView
        val lp = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val width = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // The width is forced to the list's width, while the height is left unspecified so the
        // header takes its wrapped height; padding comes off both through getChildMeasureSpec.
        val height = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        view.measure(
            ViewGroup.getChildMeasureSpec(width, parent.paddingLeft + parent.paddingRight, lp.width),
            ViewGroup.getChildMeasureSpec(height, parent.paddingTop + parent.paddingBottom, lp.height)
        )
        // Laid out at the origin because it is placed by translating the canvas, not by adding it
        // to the list.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        header = position to view
        return view
    }
}
