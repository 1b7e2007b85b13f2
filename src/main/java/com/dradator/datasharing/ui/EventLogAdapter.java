/*
 * Shows a day's log as a vertical timeline in a RecyclerView, where every row inflates one layout
 * holding both a session block and an event block. onBindViewHolder runs two switches on the
 * item's type. The first sets icons, connector lines and which block is visible, and the second
 * fills that block's text and small icons. Types 0 and 1 use the session block: 0 has the running
 * icon and a separator above, and 1 has the off icon and the stats panel. Types 2 to 4 use the
 * event block. Besides the items, the only state is showSimCard, which decides whether
 * end-of-session stats show a SIM slot icon.
 */
package com.dradator.datasharing.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradator.datasharing.R;
import com.dradator.datasharing.util.SimIconRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter with a single view type; how a row looks is decided entirely by the item's type field at
 * bind time.
 */
public class EventLogAdapter extends RecyclerView.Adapter<EventLogAdapter.EventLogViewHolder> {
    /**
     * Synchronized copy made in the constructor; nothing in this class changes it afterwards, so
     * the rows stay as they were at construction.
     */
    private final List<EventLogItem> items;
    private final Context context;
    private boolean showSimCard;

    /**
     * Plain data for one row; which fields are read depends on type: 0 uses desc and datetime, 1
     * adds statsTime, statsRx, statsTx and simCardSlot, and any other type uses mac, desc,
     * datetime and ifaceType.
     */
    public static class EventLogItem {
        public int type;
        public int ifaceType;
        public String datetime, mac, desc;
        public String statsTime, statsRx, statsTx;
        public int simCardSlot;
    }

    public EventLogAdapter(final Context context, final List<EventLogItem> items, boolean showSimCard) {
        this.context = context;
        // Copies the caller's list, so later changes to that list do not reach the adapter; the
        // wrapper makes each single call such as get and size run under the list's lock.
        this.items = Collections.synchronizedList(new ArrayList<EventLogItem>(items));
        this.showSimCard = showSimCard;
    }

    public void setShowSimCard(boolean showSimCard) {
        // notifyDataSetChanged rebinds every visible row, so the SIM icon in type 1 rows appears
        // or disappears at once.
        this.showSimCard = showSimCard;
        notifyDataSetChanged();
    }

    // == RecyclerView.Adapter methods ==

    @Override
    public EventLogViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView without adding it; the RecyclerView attaches it itself.
        final View v = inflater.inflate(R.layout.item_day_event_log, parent, false);
        return new EventLogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final EventLogViewHolder holder, final int listPosition) {
        final EventLogItem item = items.get(listPosition);

        // Each case sets every visibility its block depends on because holders are recycled: a
        // holder that last showed a session can be reused for an event, and any view left unset
        // would keep the old state.
        switch (item.type) {
            // Type 0 is the first row of a session, so the line above the icon is hidden and a
            // separator marks the gap from the previous entry.
            case 0: {
                holder.eventSeparator.setVisibility(View.VISIBLE);
                holder.sessionType.setImageResource(R.drawable.ic_tether_running);
                holder.sessionType.setBackgroundResource(R.drawable.circle_on);
                holder.sessionType.setVisibility(View.VISIBLE);
                holder.sessionUpperConnector.setVisibility(View.INVISIBLE);
                holder.sessionLowerConnector.setVisibility(View.VISIBLE);
                holder.sessionStats.setVisibility(View.GONE);
                holder.sessionItem.setVisibility(View.VISIBLE);
                holder.eventItem.setVisibility(View.GONE);
            }
            break;
            // Type 1 is the last row of a session, so the line below the icon is hidden and the
            // stats panel is shown.
            case 1: {
                holder.eventSeparator.setVisibility(View.GONE);
                holder.sessionType.setImageResource(R.drawable.ic_tether_off);
                holder.sessionType.setBackgroundResource(R.drawable.circle_off);
                holder.sessionType.setVisibility(View.VISIBLE);
                holder.sessionUpperConnector.setVisibility(View.VISIBLE);
                holder.sessionLowerConnector.setVisibility(View.INVISIBLE);
                holder.sessionStats.setVisibility(View.VISIBLE);
                holder.sessionItem.setVisibility(View.VISIBLE);
                holder.eventItem.setVisibility(View.GONE);
            }
            break;
            // Types 2 and 3 differ only in the linked or unlinked icon; both keep the lines above
            // and below so the timeline runs through the row.
            case 2: {
                holder.eventSeparator.setVisibility(View.GONE);
                holder.eventType.setImageResource(R.drawable.ic_linked);
                holder.eventType.setBackgroundResource(R.drawable.circle_white);
                holder.eventType.setVisibility(View.VISIBLE);
                holder.eventUpperConnector.setVisibility(View.VISIBLE);
                holder.eventLowerConnector.setVisibility(View.VISIBLE);
                holder.eventItem.setVisibility(View.VISIBLE);
                holder.sessionItem.setVisibility(View.GONE);
            }
            break;
            case 3: {
                holder.eventSeparator.setVisibility(View.GONE);
                holder.eventType.setImageResource(R.drawable.ic_unlinked);
                holder.eventType.setBackgroundResource(R.drawable.circle_white);
                holder.eventType.setVisibility(View.VISIBLE);
                holder.eventUpperConnector.setVisibility(View.VISIBLE);
                holder.eventLowerConnector.setVisibility(View.VISIBLE);
                holder.eventItem.setVisibility(View.VISIBLE);
                holder.sessionItem.setVisibility(View.GONE);
            }
            break;
            // Type 4 hides the icon and both lines with INVISIBLE rather than GONE, so they still
            // take their space and the text lines up with the other event rows.
            case 4: {
                holder.eventSeparator.setVisibility(View.GONE);
                holder.eventType.setVisibility(View.INVISIBLE);
                holder.eventUpperConnector.setVisibility(View.INVISIBLE);
                holder.eventLowerConnector.setVisibility(View.INVISIBLE);
                holder.eventItem.setVisibility(View.VISIBLE);
                holder.sessionItem.setVisibility(View.GONE);
            }
            break;
        }

        // Second pass fills the block made visible above; the default case serves every type other
        // than 0 and 1.
        switch (item.type) {
            case 0: {
                holder.sessionDesc.setText(item.desc);
                holder.sessionDesc.setVisibility(View.VISIBLE);
                holder.sessionDatetime.setText(item.datetime);
                holder.sessionDatetime.setVisibility(View.VISIBLE);
            }
            break;
            case 1: {
                holder.sessionStatsTime.setText(item.statsTime);
                holder.sessionStatsRx.setText(item.statsRx);
                holder.sessionStatsTx.setText(item.statsTx);

                // The SIM icon is only built when showSimCard is set; otherwise the image is taken
                // out of the layout with GONE.
                if (showSimCard) {
                    final Drawable icon = SimIconRenderer.getSimSlotIcon(context, item.simCardSlot);
                    holder.sessionStatsSimCardImage.setImageDrawable(icon);
                    holder.sessionStatsSimCardImage.setVisibility(View.VISIBLE);
                } else {
                    holder.sessionStatsSimCardImage.setVisibility(View.GONE);
                }
                holder.sessionDesc.setText(item.desc);
                holder.sessionDesc.setVisibility(View.VISIBLE);
                holder.sessionDatetime.setText(item.datetime);
                holder.sessionDatetime.setVisibility(View.VISIBLE);
            }
            break;
            default: {
                // TextUtils.isEmpty is true for both null and "", so a missing MAC or description
                // hides its line instead of leaving a blank gap.
                if (TextUtils.isEmpty(item.mac)) {
                    holder.eventMac.setVisibility(View.GONE);
                } else {
                    holder.eventMac.setText(item.mac);
                    holder.eventMac.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(item.desc)) {
                    holder.eventDesc.setVisibility(View.GONE);
                } else {
                    holder.eventDesc.setText(item.desc);
                    holder.eventDesc.setVisibility(View.VISIBLE);
                }
                holder.eventDatetime.setText(item.datetime);
                holder.eventDatetime.setVisibility(View.VISIBLE);
                // ifaceType 0 hides the interface icon; 1, 2 and 4 each pick their own drawable.
                if (item.ifaceType == 0) {
                    holder.eventIface.setVisibility(View.GONE);
                } else {
                    switch (item.ifaceType) {
                        case 1:
                            holder.eventIface.setImageResource(R.drawable.ic_tether_usb_on);
                            break;
                        case 2:
                            holder.eventIface.setImageResource(R.drawable.ic_tether_wifiap_on);
                            break;
                        case 4:
                            holder.eventIface.setImageResource(R.drawable.ic_tether_bluetooth_on);
                            break;
                    }
                    holder.eventIface.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // == ViewHolder ==

    public static class EventLogViewHolder extends RecyclerView.ViewHolder {
        public final View eventSeparator;
        public final ImageView eventType, eventUpperConnector, eventLowerConnector;
        public final TextView eventMac, eventDesc, eventDatetime;
        public final ImageView eventIface;
        public final LinearLayout eventItem, sessionItem;
        public final ImageView sessionType, sessionUpperConnector, sessionLowerConnector;
        public final TextView sessionDesc, sessionDatetime;
        public final TextView sessionStatsRx, sessionStatsTx, sessionStatsTime;
        public final RelativeLayout sessionStats;
        public final ImageView sessionStatsSimCardImage;

        /**
         * Looks up every child view once per inflated row so binding only sets values; all these
         * ids must exist in item_day_event_log, since onBindViewHolder uses the fields without
         * null checks.
         */
        public EventLogViewHolder(final View itemView) {
            super(itemView);

            eventSeparator = itemView.findViewById(R.id.event_separator);
            eventType = itemView.findViewById(R.id.event_type);
            eventUpperConnector = itemView.findViewById(R.id.event_upper_connector);
            eventLowerConnector = itemView.findViewById(R.id.event_lower_connector);
            eventMac = itemView.findViewById(R.id.event_mac);
            eventDesc = itemView.findViewById(R.id.event_desc);
            eventDatetime = itemView.findViewById(R.id.event_datetime);
            eventIface = itemView.findViewById(R.id.event_iface);
            eventItem = itemView.findViewById(R.id.event_item);

            sessionItem = itemView.findViewById(R.id.session_item);
            sessionType = itemView.findViewById(R.id.session_type);
            sessionUpperConnector = itemView.findViewById(R.id.session_upper_connector);
            sessionLowerConnector = itemView.findViewById(R.id.session_lower_connector);
            sessionDesc = itemView.findViewById(R.id.session_desc);
            sessionDatetime = itemView.findViewById(R.id.session_datetime);
            sessionStatsRx = itemView.findViewById(R.id.session_stats_rx);
            sessionStatsTx = itemView.findViewById(R.id.session_stats_tx);
            sessionStatsTime = itemView.findViewById(R.id.session_stats_time);
            sessionStats = itemView.findViewById(R.id.session_stats);
            sessionStatsSimCardImage = itemView.findViewById(R.id.session_stats_sim_card_image);
        }
    }
}
