/*
 * Lists news items in either a small or a big row layout chosen at construction, with an optional
 * header row at position 0. When the header is enabled every adapter position shifts by one:
 * getItemCount adds a row, getItem and the click callback subtract one, and getItemViewType
 * returns the header type only for position 0. Rows show a title, a relative or raw time and an
 * image, plus extra text in the big layout and a share button when the layout has one.
 */
package com.cydadex.radios.lared.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydadex.radios.lared.AnalyticsManager;
import com.cydadex.radios.lared.R;
import com.cydadex.radios.lared.network.api.model.News;
import com.cydadex.radios.lared.util.ImageWrapper;
import com.cydadex.radios.lared.util.TimeUtil;

import java.util.Date;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    /**
     * Values callers pass as layoutSize; anything other than LAYOUT_SIZE_BIG behaves as small.
     */
    public static final int LAYOUT_SIZE_SMALL = 1;
    public static final int LAYOUT_SIZE_BIG = 2;

    /**
     * The header type uses Integer.MIN_VALUE so it cannot clash with the item types 1 and 2.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_ITEM_SMALL = 1;
    private static final int TYPE_ITEM_COMPLETE = 2;

    private final Context mContext;
    private final List<News> mNews;
    private final OnNewsItemSelectedListener mListener;
    private final int mLayoutSize;
    private boolean mHeaderEnabled = false;

    public NewsAdapter(Context context, List<News> news, int layoutSize, OnNewsItemSelectedListener listener) {
        mContext = context;
        mNews = news;
        mListener = listener;
        mLayoutSize = layoutSize;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_news_header, parent, false);
                break;
            case TYPE_ITEM_COMPLETE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_news_item_large, parent, false);
                break;
            case TYPE_ITEM_SMALL:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_news_item, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_news_item, parent, false);
                break;
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The header layout has no bound data, so nothing is set for it.
        if (mHeaderEnabled && position == 0) {
            return;
        }

        final News item = getItem(position);
        holder.mTitle.setText(item.getTitle());

        // When the timestamp parses, the time is shown relative to now at minute granularity, such
        // as "5 minutes ago"; otherwise the raw string is shown as received.
        Date date = TimeUtil.parseTimestamp(item.getTime());
        if (date != null) {
            holder.mTime.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        } else {
            holder.mTime.setText(item.getTime());
        }

        ImageWrapper.INSTANCE.load(mContext, item.getThumbUrl(), holder.mImage);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Reports the index into the news list, not the adapter position. With the
                    // header on, adapter position 3 reports item 2.
                    mListener.onNewsItemSelected(mHeaderEnabled ? position - 1 : position);
                }
            }
        });

        // Program and subtitle views are only touched in the big layout, whose inflated layout
        // supplies them. The full image is loaded into the same view after the thumbnail.
        if (mLayoutSize == LAYOUT_SIZE_BIG) {
            holder.mProgram.setText(item.getProgramName());
            holder.mSubtitle.setText(item.getSubtitle());
            ImageWrapper.INSTANCE.load(mContext, item.getImageUrl(), holder.mImage);
        }

        // Layouts without a share button leave the field null, so this check decides whether
        // sharing is offered. Sharing sends the link as plain text through a chooser.
        if (holder.mShareButton != null) {
            holder.mShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsManager.getInstance().trackShare(null,item.getLinkUrl());
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item.getLinkUrl());
                    mContext.startActivity(Intent.createChooser(sendIntent, mContext.getString(R.string.share)));
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // With the header on, 10 news items give 11 rows.
        return (mHeaderEnabled) ? mNews.size() + 1 : mNews.size();
    }

    private News getItem(int position) {
        return mNews.get((mHeaderEnabled) ? position - 1 : position);
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderEnabled && position == 0) {
            return TYPE_HEADER;
        } else {
            if (mLayoutSize == LAYOUT_SIZE_BIG) {
                return TYPE_ITEM_COMPLETE;
            } else {
                return TYPE_ITEM_SMALL;
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public ImageView mImage;
        private TextView mProgram;
        public TextView mTime;
        public TextView mTitle;
        private TextView mSubtitle;
        private ImageButton mShareButton;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImage = view.findViewById(R.id.news_item_image);
            mProgram = view.findViewById(R.id.news_item_program);
            mTime = view.findViewById(R.id.news_item_time);
            mTitle = view.findViewById(R.id.news_item_title);
            mSubtitle = view.findViewById(R.id.news_item_subtitle);
            mShareButton = view.findViewById(R.id.news_item_share_button);
        }

    }

    public interface OnNewsItemSelectedListener {
        void onNewsItemSelected(int position);
    }

    /**
     * Only changes the flag. Callers must set it before the first layout or notify the adapter,
     * since counts and positions all shift by one.
     */
    public void setHeaderEnabled(boolean headerEnabled) {
        mHeaderEnabled = headerEnabled;
    }

}
