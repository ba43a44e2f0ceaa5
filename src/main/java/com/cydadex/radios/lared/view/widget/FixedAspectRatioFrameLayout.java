/*
 * Frame layout whose height follows its width by a fixed ratio. The ratio is read from layout
 * attributes, defaults to 16:9 and can be changed through setters.
 */
package com.cydadex.radios.lared.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cydadex.radios.lared.R;

public class FixedAspectRatioFrameLayout extends FrameLayout{

  private int mAspectRatioWidth;
  private int mAspectRatioHeight;

  /**
   * Without attributes the ratio takes init's default of 16:9.
   */
  public FixedAspectRatioFrameLayout(Context context) {
    this(context, null);
  }

  public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    // The TypedArray is recycled in the finally block, so it is returned even if reading an
    // attribute throws.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
    if (typedArray == null) return;
    try {
      mAspectRatioWidth = typedArray.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 16);
      mAspectRatioHeight = typedArray.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 9);
    } finally {
      typedArray.recycle();
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // The incoming height spec is ignored. For example, width 1080 at 16:9 gives 1080 * 9 / 16 =
    // 607 after integer division.
    int height = width * mAspectRatioHeight / mAspectRatioWidth;

    // Both sizes are passed as EXACTLY so the children are measured against the derived box.
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  public int getAspectRatioWidth() {
    return mAspectRatioWidth;
  }

  /**
   * The setters do not request a new layout, so a changed ratio takes effect only at the next
   * measure pass.
   */
  public void setAspectRatioWidth(int aspectRatioWidth) {
    mAspectRatioWidth = aspectRatioWidth;
  }

  public int getAspectRatioHeight() {
    return mAspectRatioHeight;
  }

  public void setAspectRatioHeight(int aspectRatioHeight) {
    mAspectRatioHeight = aspectRatioHeight;
  }
}
