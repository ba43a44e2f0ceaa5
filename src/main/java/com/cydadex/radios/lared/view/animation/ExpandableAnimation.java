/*
 * Animates a view's layout height from its current height to a target height, over a duration
 * given in milliseconds, on a decelerating curve. Each frame writes the animated value into the
 * view's layout params and requests layout, so the view keeps the target height once the animation
 * ends.
 */
package com.cydadex.radios.lared.view.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ExpandableAnimation {

  public static final int SHORT_DURATION = 200;
  public static final int MEDIUM_DURATION = 300;
  public static final int LONG_DURATION = 400;

  public static void expand(final View view, int duration, int targetHeight) {
    int prevHeight  = view.getHeight();
    // The view is made visible before animating so the growing height shows from the first frame,
    // for example when expanding from 0 to 300 px.
    view.setVisibility(View.VISIBLE);

    ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        view.getLayoutParams().height = (int) animation.getAnimatedValue();
        view.requestLayout();
      }
    });
    valueAnimator.setInterpolator(new DecelerateInterpolator());
    valueAnimator.setDuration(duration);
    valueAnimator.start();
  }

  /**
   * Visibility is left unchanged, so collapsing to 0 leaves a visible view of zero height.
   */
  public static void collapse(final View view, int duration, int targetHeight) {
    int prevHeight  = view.getHeight();

    ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
    valueAnimator.setInterpolator(new DecelerateInterpolator());
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        view.getLayoutParams().height = (int) animation.getAnimatedValue();
        view.requestLayout();
      }
    });
    valueAnimator.setInterpolator(new DecelerateInterpolator());
    valueAnimator.setDuration(duration);
    valueAnimator.start();
  }
}
