/*
 * A span that puts a fixed Typeface on the paint both when text is drawn and when it is measured.
 * With a null typeface it keeps TypefaceSpan's behaviour for the family name.
 */
package com.cydadex.radios.lared.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws its text in the given typeface; without one it falls back to the font family.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (typeface == null) {
            super.updateDrawState(paint);
        } else {
            paint.setTypeface(typeface);
        }
    }

    /**
     * Measuring must use the same face as drawing, or text would be laid out for one font and
     * drawn in another.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface == null) {
            super.updateMeasureState(paint);
        } else {
            paint.setTypeface(typeface);
        }
    }
}
