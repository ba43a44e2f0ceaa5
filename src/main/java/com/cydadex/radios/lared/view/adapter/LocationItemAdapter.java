/*
 * Displays location entries as rows, with the name as title and the state as subtitle, and reports
 * taps to a listener by adapter position. The list is held by reference, so the caller owns it and
 * must notify the adapter after changing it.
 */
package com.cydadex.radios.lared.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydadex.radios.lared.R;
import com.cydadex.radios.lared.network.api.model.LocationItem;

import java.util.List;

public class LocationItemAdapter extends RecyclerView.Adapter<LocationItemAdapter.ViewHolder> {

    private final Context mContext;

    private final List<LocationItem> mLocationItems;
    private final OnLocationItemSelected mListener;

    public LocationItemAdapter(Context context, List<LocationItem> locationItems, OnLocationItemSelected listener) {
        mContext = context;
        mLocationItems = locationItems;
        mListener = listener;
    }

    @Override
    public LocationItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_location_info_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Binding only sets text. The click listener is attached once per holder in its
        // constructor, so it reads the position at tap time rather than capturing the bound one.
        LocationItem item = mLocationItems.get(position);
        holder.mTitle.setText(item.getName());
        holder.mSubtitle.setText(item.getState());
    }

    @Override
    public int getItemCount() {
        return mLocationItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final View mView;
        private final TextView mTitle;
        private final TextView mSubtitle;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.location_info_item_title);
            mSubtitle = view.findViewById(R.id.location_info_item_subtitle);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The position may be RecyclerView.NO_POSITION (-1) if the tap lands while
                        // the layout is changing. A null listener makes taps do nothing.
                        mListener.onLocationItemSelected(getAdapterPosition());
                    }
                }
            });
        }

    }

    /**
     * Receives the adapter position, which indexes the same list passed to the constructor.
     */
    public interface OnLocationItemSelected {
        void onLocationItemSelected(int position);
    }

}
