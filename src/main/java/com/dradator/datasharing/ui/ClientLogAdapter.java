/*
 * Lists client connection log entries in a RecyclerView, showing one row per entry with an
 * interface icon, the event date and a duration. The entries are copied once at construction, and
 * the adapter's create and bind methods delegate to the public createHolder and bindHolder, which
 * callers may also use directly.
 */
package com.dradator.datasharing.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradator.datasharing.R;
import com.dradator.datasharing.util.AndroidHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientLogAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List<LogEntry> entries;

    public ClientLogAdapter(Context context, List<LogEntry> entries) {
        this.context = context;
        // A copy of the caller's list is wrapped, so later changes to the caller's list do not
        // reach the adapter.
        this.entries = Collections.synchronizedList(new ArrayList<>(entries));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LogViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LogViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new LogViewHolder(inflater.inflate(R.layout.item_client_log, parent, false));

    }

    /**
     * Type 1 shows the USB icon and type 2 the Wi-Fi hotspot icon. Every other type shows the
     * Bluetooth icon.
     */
    public void bindHolder(LogViewHolder holder, int position) {
        LogEntry logEntry = entries.get(position);

        switch (logEntry.type) {
            case 1:
                holder.typeIcon.setImageResource(R.drawable.ic_tether_usb_on);
                break;
            case 2:
                holder.typeIcon.setImageResource(R.drawable.ic_tether_wifiap_on);
                break;
            default:
                holder.typeIcon.setImageResource(R.drawable.ic_tether_bluetooth_on);
                break;
        }

        holder.eventDateText.setText(logEntry.eventDate);
        // A duration of -1 means the connection is still open and shows the "active" string. Any
        // other value is formatted as a full duration.
        holder.durationText.setText(logEntry.duration == -1 ? context.getString(R.string.client_log_active) : AndroidHelper.formatDurationFull(context, logEntry.duration));

    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public static class LogEntry {
        public int type;
        public String eventDate;
        public long duration;
        public long timestamp;
    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {
        public final ImageView typeIcon;
        public final TextView eventDateText, durationText;

        public LogViewHolder(View itemView) {
            super(itemView);

            typeIcon = itemView.findViewById(R.id.type);
            eventDateText = itemView.findViewById(R.id.event_date);
            durationText = itemView.findViewById(R.id.duration);
        }
    }
}
