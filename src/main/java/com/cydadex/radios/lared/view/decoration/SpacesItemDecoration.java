/*
 * Spreads a fixed gap between the columns and rows of a grid by giving each item left, right and
 * top offsets, so that every column gives up the same width.
 */
package com.cydadex.radios.lared.view.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * Set when a left-column item is measured and read by the next call, so the offsets of a middle
   * item depend on the order in which getItemOffsets runs.
   */
  private boolean mNeedLeftSpacing = false;
  private int mSizeGridSpacingPx;
  private int mGridSize;

  public SpacesItemDecoration(int sizeGridSpacingPx, int gridSize) {
    this.mSizeGridSpacingPx = sizeGridSpacingPx;
    this.mGridSize = gridSize;
  }

  @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
      RecyclerView.State state) {
    // Example with width 1000, spacing 30 and three columns: totalSpaceWidth is 940,
    // eachItemSpaceWidth is 313, and widthInView is 333 - 313 = 20. The left item gets right 20,
    // the middle item gets left 10 and right 10, and the right item gets left 20. That gives 30 px
    // gaps, with 20 px taken from each item.
    float totalSpaceWidth = parent.getWidth() - (mSizeGridSpacingPx * (mGridSize - 1));
    int eachItemSpaceWidth = (int) (totalSpaceWidth / mGridSize);
    int widthInView = parent.getWidth() / mGridSize - eachItemSpaceWidth;
    int adapterPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

    // The first row has no top gap, and every later row is spaced by the full spacing.
    if (adapterPosition < mGridSize) { // top edge
      outRect.top = 0;
    } else {
      outRect.top = mSizeGridSpacingPx;
    }

    if (adapterPosition % mGridSize == 0) { // item in the left
      outRect.left = 0;
      outRect.right = widthInView;
      mNeedLeftSpacing = true;
    } else if ((adapterPosition + 1) % mGridSize == 0) { // item in the right
      mNeedLeftSpacing = false;
      outRect.right = 0;
      outRect.left = widthInView;
    } else if (mNeedLeftSpacing) {
      mNeedLeftSpacing = false;
      outRect.left = mSizeGridSpacingPx - widthInView;
      if ((adapterPosition + 2) % mGridSize == 0) {
        outRect.right = mSizeGridSpacingPx - widthInView;
      } else {
        outRect.right = mSizeGridSpacingPx / 2;
      }
    } else if ((adapterPosition + 2) % mGridSize == 0) {
      mNeedLeftSpacing = false;
      outRect.left = mSizeGridSpacingPx / 2;
      outRect.right = mSizeGridSpacingPx - widthInView;
    } else {
      mNeedLeftSpacing = false;
      outRect.left = mSizeGridSpacingPx / 2;
      outRect.right = mSizeGridSpacingPx / 2;
    }
    outRect.bottom = 0;
  }
}
