/*
 * Builds one page per media item for a ViewPager; each page is an image loaded from the item's URL
 * and reports the tapped item to a listener. instantiateItem adds the page view to the container
 * and returns it as the page key, isViewFromObject matches keys by identity, and destroyItem
 * removes that same view.
 */
package com.cydadex.radios.lared.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.cydadex.radios.lared.R;
import com.cydadex.radios.lared.network.api.model.MediaItem;
import com.cydadex.radios.lared.util.ImageWrapper;

import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {

    private final Context mContext;

    private final List<MediaItem> mItems;
    private final OnClickMediaPager mListener;

    public MediaPagerAdapter(Context context, List<MediaItem> items, OnClickMediaPager listener) {
        mContext = context;
        mItems = items;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View instantiateItem(ViewGroup collection, int position) {
        // Declared final so the click listener can capture the item itself rather than its
        // position.
        final MediaItem item = mItems.get(position);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_media_item, collection, false);
        ImageView image = view.findViewById(R.id.media_item_image);
        ImageWrapper.INSTANCE.load(mContext, item.getImageUrl(), image);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickMedia(item);
                }
            }
        });
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The key passed back here is the view that instantiateItem returned, so casting and
        // removing it undoes the add.
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    public interface OnClickMediaPager {
        void onClickMedia(MediaItem item);
    }
}
