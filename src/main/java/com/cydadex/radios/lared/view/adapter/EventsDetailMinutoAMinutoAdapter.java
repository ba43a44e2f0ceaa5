/*
 * Lists match incidents in a RecyclerView, one row per incident. Rows whose position is "AWAY"
 * come from the right-hand layout and all others from the left-hand one. getItemViewType picks the
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the time,
 * player names and an icon chosen by incident type, then stripes the rows in alternating colors.
 * Rows of unhandled incident types stay in the list but are hidden.
 */
package com.cydadex.radios.lared.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cydadex.radios.lared.R;
import com.cydadex.radios.lared.network.api.model.Incident;

import java.util.List;

public class EventsDetailMinutoAMinutoAdapter extends RecyclerView.Adapter<EventsDetailMinutoAMinutoAdapter.ViewHolder> {

    private final static int HOME_VIEW_TYPE = 0;
    private final static int AWAY_VIEW_TYPE = 1;

    private List<Incident> mIncidents;
    private Context mContext;

    public EventsDetailMinutoAMinutoAdapter(List<Incident> incidents, Context context) {
        mIncidents = incidents;
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact string "AWAY" gives the away type. Any other value falls through to home,
        // and a null position throws here.
        if(mIncidents.get(position).getPosition().equals("AWAY")) {
            return AWAY_VIEW_TYPE;
        } else {
            return HOME_VIEW_TYPE;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Every other view type gets the right-hand layout.
        if(viewType == HOME_VIEW_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_live_now_left_events_m_a_m_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_live_now_right_events_m_a_m_item, parent, false);
        }
        return new EventsDetailMinutoAMinutoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Drawable drawable = null;
        Incident incident = mIncidents.get(position);
        // Holders are recycled, so every field that a substitution or an unhandled type changes
        // (player-off visibility, name color, row visibility) is reset to its default before the
        // switch.
        holder.eventPlayerOff.setVisibility(View.GONE);
        holder.playerName.setTextColor(ContextCompat.getColor(mContext, R.color.player_name));
        holder.playerName.setText(incident.getPlayerName());

        String time = mContext.getString(R.string.matchTime, incident.getTimeMin());
        holder.eventTime.setText(time);
        holder.rootContainer.setVisibility(View.VISIBLE);
        // Goals and penalty goals share one icon. A substitution shows the incoming player in the
        // name field with its own color and the outgoing player below.
        switch (incident.getType()) {
            case GOAL:
            case PENALTY_GOAL:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_goal);
                break;
            case YELLOW_CARD:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_yellow_card);
                break;
            case RED_CARD:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_red_card);
                break;
            case SECOND_YELLOW_CARD:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_yellow_red_card);
                break;
            case SUBSTITUTION:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_change);
                holder.playerName.setTextColor(ContextCompat.getColor(mContext, R.color.player_name_on));
                holder.playerName.setText(incident.getPlayerOnName());
                holder.eventPlayerOff.setText(incident.getPlayerOffName());
                holder.eventPlayerOff.setVisibility(View.VISIBLE);
                break;
            // Any other type leaves the drawable null, which clears the icon, and hides the root
            // container while the row keeps its adapter position.
            default:
                holder.rootContainer.setVisibility(View.GONE);
                break;
        }

        holder.eventImage.setImageDrawable(drawable);

        // Stripes count rows from one. Position 0 is row 1 and gets the odd color; position 1
        // gives (1 + 1) % 2 == 0 and gets the pair color.
        if ((position + 1) % 2 == 0) {
            holder.rootContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.pair_rows_background));
        } else {
            holder.rootContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.odd_rows_background));
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of failing.
        return (mIncidents != null) ? mIncidents.size() : 0;
    }

    /**
     * Caches the child views looked up by id. Both layouts must supply all five ids, or the
     * matching field stays null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView eventTime;
        private ImageView eventImage;
        private TextView eventPlayerOff;
        private TextView playerName;
        private LinearLayout rootContainer;


        ViewHolder(View itemView) {
            super(itemView);
            eventTime = itemView.findViewById(R.id.eventTime);
            eventImage = itemView.findViewById(R.id.eventImage);
            eventPlayerOff = itemView.findViewById(R.id.eventPlayerOff);
            playerName = itemView.findViewById(R.id.playerName);
            rootContainer = itemView.findViewById(R.id.rootContainer);
        }
    }

}
