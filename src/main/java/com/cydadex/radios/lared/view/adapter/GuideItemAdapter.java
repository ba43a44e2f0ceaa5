/*
 * Shows a list of guide entries, each with a title and a start time reformatted as HH:MM, and
 * highlights at most one row chosen by the caller. Taps are forwarded to the listener as adapter
 * positions. The listener or caller then sets or clears the selection index, which
 * onBindViewHolder compares against when painting backgrounds.
 */
package com.cydadex.radios.lared.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydadex.radios.lared.R;
import com.cydadex.radios.lared.network.api.model.GuideItem;

import java.util.List;

public class GuideItemAdapter extends RecyclerView.Adapter<GuideItemAdapter.ViewHolder> {

    private final Context mContext;

    private final List<GuideItem> mGuideItems;
    private final OnItemSelectedListener mListener;

    /**
     * Index of the highlighted row, or -1 for none; -1 never equals a bound position.
     */
    private int mSelectedPosition;

    public GuideItemAdapter(Context context, List<GuideItem> guideItems, OnItemSelectedListener listener) {
        mContext = context;
        mGuideItems = guideItems;
        mListener = listener;
        mSelectedPosition = -1;
    }

    @Override
    public GuideItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_guide_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GuideItem item = mGuideItems.get(position);
        holder.mTitle.setText(item.getTitle());

        // The start value is read as two hour digits followed by the minutes. For example, "0930"
        // gives hour 9 and minutes 30 and is shown as "09:30". A string shorter than two
        // characters or containing non-digits throws.
        int hour = Integer.parseInt(item.getStart().substring(0, 2));
        int minutes = Integer.parseInt(item.getStart().substring(2, item.getStart().length()));
        holder.mHour.setText(String.format("%02d:%02d", hour, minutes));

        if (position == mSelectedPosition) {
            holder.mView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ligthGray));
        } else {
            holder.mView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return mGuideItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mTitle;
        public TextView mHour;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.guide_item_title);
            mHour = view.findViewById(R.id.guide_item_hour);
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout
                        // is changing, so the listener may receive -1.
                        mListener.onItemSelected(getAdapterPosition());
                    }
                }
            });
        }

    }

    /**
     * Only stores the index. The highlight changes when rows are next bound, such as after a
     * notify call.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public void clearSelection() {
        mSelectedPosition = -1;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

}
