/*
 * A MediaRouteButton that tints its remote indicator with a colour read from the
 * mediaRouteButtonTint attribute. setRemoteIndicatorDrawable is overridden to remember the last
 * drawable passed in, and the constructor tints that drawable once the colour has been read.
 */
package com.cydadex.radios.lared.cast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.mediarouter.app.MediaRouteButton;

import com.cydadex.radios.lared.R;

public class ThemeableMediaRouteButton extends MediaRouteButton {

    private final int color;
    private Drawable originalDrawable;

    public ThemeableMediaRouteButton(Context context) {
        this(context, null);
    }

    public ThemeableMediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public ThemeableMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeableMediaRouteButton, defStyle, 0);
        // The default 0 is fully transparent.
        color = a.getColor(R.styleable.ThemeableMediaRouteButton_mediaRouteButtonTint, 0);
        a.recycle();
        // Runs only after the colour is read; if no drawable was recorded during super
        // construction, nothing is tinted. Drawables set after construction are stored but not
        // tinted here.
        applyColorToRemoteIndicator();
    }

    private void applyColorToRemoteIndicator() {
        if (originalDrawable == null) {
            return;
        }
        Drawable tintedDrawable = originalDrawable;
        // SRC_ATOP keeps the drawable's shape and paints the colour over it; the filter is set on
        // the stored drawable object itself.
        tintedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        setRemoteIndicatorDrawable(tintedDrawable);
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable drawable) {
        originalDrawable = drawable;
        super.setRemoteIndicatorDrawable(drawable);
    }
}
