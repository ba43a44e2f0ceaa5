/*
 * Draws a divider drawable under each attached child of a RecyclerView, spanning the list's width
 * inside its left and right padding.
 */
package com.cydadex.radios.lared.view.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydadex.radios.lared.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

  private Drawable mDivider;

  public SimpleDividerItemDecoration(Context context) {
    mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
  }

  /**
   * Drawn after the items and with no item offsets reserved, so each divider is painted over
   * whatever lies just below its child. It starts at the child's bottom plus its bottom margin and
   * is as tall as the drawable's intrinsic height.
   */
  @Override public void onDrawOver(Canvas c, RecyclerView parent,RecyclerView.State state) {
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();
    int childCount = parent.getChildCount();

    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);

      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + mDivider.getIntrinsicHeight();

      mDivider.setBounds(left, top, right, bottom);
      mDivider.draw(c);
    }
  }
}
