/*
 * Resolves the drawable that the MediaRouteButton style uses for an external route, under the
 * app's MediaRouter theme.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import androidx.mediarouter.R;

public class CastColorUtil {

    public static Drawable getMediaRouteButtonDrawable(Context context) {
        Context themedContext = new ContextThemeWrapper(context, com.cydadex.radios.lared.R.style.Theme_MediaRouter);
        int themedAttrResid = 0;
        int themedAttr = com.cydadex.radios.lared.R.attr.mediaRouteButtonStyle;

        // Attributes come from the app's mediaRouteButtonStyle theme attribute, with no fallback
        // style resource (0).
        TypedArray a = themedContext.obtainStyledAttributes(null, R.styleable.MediaRouteButton, themedAttr, themedAttrResid);
        Drawable remoteIndicator = a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The TypedArray is recycled after reading; the returned drawable may be null if the style
        // does not set it.
        a.recycle();
        return remoteIndicator;
    }
}
