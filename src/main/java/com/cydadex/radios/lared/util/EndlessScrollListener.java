package com.cydadex.radios.lared.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore with increasing page numbers as the list nears its end. Reports when the last
 * child reaches or leaves the bottom edge.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager mLinearLayoutManager;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    int firstVisibleItem, visibleItemCount, totalItemCount, lastVisibleItem;

    /**
     * Page 1 is taken as already loaded, so the first onLoadMore call asks for page 2.
     */
    private int currentPage = 1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.mLinearLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        lastVisibleItem = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();

        // A pending load counts as done once the item count grows. While the count stays the same,
        // no new page is requested.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // Fires when the first visible position comes within visibleThreshold of the end. Example:
        // with 20 items and 6 shown, it triggers once firstVisibleItem reaches 9 (14 <= 9 + 5).
        if (!loading && (totalItemCount - visibleItemCount) > 0
                && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached

            onLoadMore(++currentPage);
            // Blocks further pages until the item count increases.
            loading = true;
        }

        // The bottom is reached when the last child's bottom is at or above the padded bottom
        // edge. onBottomReached fires only when that state changes, not on every scroll.
        if (recyclerView.getChildCount() > 1) {
            if (recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom() - (recyclerView.getHeight() - recyclerView.getPaddingBottom() + recyclerView.getScrollY()) <= 0) {

                if (!mBottomReached) {
                    mBottomReached = true;
                    onBottomReached(true);
                }
            } else if (mBottomReached) {
                mBottomReached = false;
                onBottomReached(false);
            }
        }
    }

    private boolean mBottomReached = false;

    public abstract void onLoadMore(final int page);

    public abstract void onBottomReached(final boolean isVisible);
}
