/*
 * A ViewPager that only forwards the two standard constructors and adds no behaviour; the
 * AttributeSet constructor lets it be inflated from XML.
 */
package com.cydadex.radios.lared.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
