/*
 * Implements every ViewPager page-change callback as an empty method, so a subclass can override
 * only the ones it needs.
 */
package com.cydadex.radios.lared.util;

import androidx.viewpager.widget.ViewPager;

public class OnPageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
