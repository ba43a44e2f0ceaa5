/*
 * Formats temperature strings and looks up weather icon drawables by name.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class WeatherUtil {
    private static final String TAG = WeatherUtil.class.getSimpleName();

    public static String formatTemp(String weatherTemp) {
        if (weatherTemp != null) {
            DecimalFormat df = new DecimalFormat("#");
            df.setRoundingMode(RoundingMode.HALF_DOWN);
            // Rounds to a whole number with ties going down: "21.5" gives 21º and "21.6" gives
            // 22º; non-numeric text throws NumberFormatException.
            return String.format("%s\u00ba", df.format(Double.parseDouble(weatherTemp)));
        }
        return null;
    }

    public static Drawable getDrawable(final Context context,
                                       final String iconName) {

        if (context == null || iconName == null) {
            return null;
        }

        Drawable drawable = null;
        try {
            String finalName = "weather_" + iconName;
            Resources resources = context.getResources();
            // Looks up a drawable named weather_ plus the icon name, such as weather_rain;
            // getIdentifier returns 0 when no such resource exists, which leaves the result null.
            final int resourceId = resources.getIdentifier(finalName, "drawable", context.getPackageName());
            if (resourceId != 0) {
                drawable = ContextCompat.getDrawable(context, resourceId);
            }
        } catch (Exception e) {
            return null;
        }

        return drawable;
    }

}
