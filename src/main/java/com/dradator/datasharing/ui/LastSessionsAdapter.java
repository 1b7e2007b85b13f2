/*
 * Lists the most recent sessions, read from Event records, under a single header row. The
 * constructor loads the records and fixes the formatters and today's date. reload replaces the
 * records under the list's lock and rebinds. Each session row turns the event's date into a Today,
 * Yesterday or formatted date label. It reads rx, tx, time and sub_id from the JSON in the event
 * message to show total data and duration, and, when showSim is set, a SIM icon in place of the
 * app icon.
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
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.DataFormatter;
import com.dradator.datasharing.util.SimIconRenderer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LastSessionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Event> sessions;
    private final Context context;
    private final DateTimeFormatter dateFormatter;
    private final DateTimeFormatter timeFormatter;
    /**
     * Midnight at the start of the day the adapter was built, in the default time zone; reload
     * does not update it, so the Today and Yesterday labels stay relative to that day.
     */
    private final LocalDate now;
    private boolean showSim;

    private class SessionViewHolder extends RecyclerView.ViewHolder {
        private final TextView sessionDate, sessionTime, sessionLengthTime, sessionData;
        private final ImageView simCardUsage;
        private final ImageView iconApp;

        private SessionViewHolder(final View itemView) {
            super(itemView);
            sessionDate = itemView.findViewById(R.id.session_date);
            sessionTime = itemView.findViewById(R.id.session_time);
            sessionLengthTime = itemView.findViewById(R.id.session_length_time);
            sessionData = itemView.findViewById(R.id.session_data);
            simCardUsage = itemView.findViewById(R.id.sim_card_usage);
            iconApp = itemView.findViewById(R.id.icon_app);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private HeaderViewHolder(final View itemView) {
            super(itemView);
        }
    }

    public LastSessionsAdapter(Context ctx) {
        this.sessions = new ArrayList<>();
        this.context = ctx;
        // The number of events to load comes from the def_last_sessions_number integer resource;
        // reload uses the same count.
        this.sessions.addAll(Event.getRecent(context, this.context.getResources().getInteger(R.integer.def_last_sessions_number)));
        final Locale locale = AndroidHelper.getConfiguredLocale(this.context);
        this.dateFormatter = DateTimeFormat.forPattern(ctx.getString(R.string.session_date_format)).withLocale(locale);
        // shortTime follows the locale's own short time style, while the date pattern comes from a
        // string resource.
        this.timeFormatter = DateTimeFormat.shortTime().withLocale(locale);
        this.now = new LocalDate(DateTimeZone.getDefault());
        this.showSim = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final RecyclerView.ViewHolder holder;

        // View type 0 is the header and anything else a session row, matching getItemViewType.
        if (viewType == 0) {
            final View v = inflater.inflate(R.layout.header_last_sessions, parent, false);
            holder = new HeaderViewHolder(v);
        } else {
            final View v = inflater.inflate(R.layout.item_last_sessions, parent, false);
            holder = new SessionViewHolder(v);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    private boolean isHeaderPosition(final int position) {
        return position == 0;
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen keep their current icon until
     * they are bound again, for example by reload.
     */
    public void setShowSim(boolean showSim) {
        this.showSim = showSim;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The header row has nothing to bind.
        if (!(holder instanceof HeaderViewHolder)) {
            final Event event;
            synchronized (sessions) {
                // Position 0 is taken by the header row
                event = sessions.get(position - 1);
            }
            final SessionViewHolder sessionViewHolder = (SessionViewHolder) holder;

            // An event later than today's midnight shows Today, and one later than yesterday's
            // midnight shows Yesterday. With now at day D 00:00, an event at D 09:15 is Today and
            // one at D-1 23:00 is Yesterday. One at exactly D 00:00 compares equal, fails the
            // first test and shows Yesterday.
            if (now.toDate().compareTo(event.date) < 0) {
                sessionViewHolder.sessionDate.setText(context.getString(R.string.today));
            } else if (now.minusDays(1).toDate().compareTo(event.date) < 0) {
                sessionViewHolder.sessionDate.setText(context.getString(R.string.yesterday));
            } else {
                sessionViewHolder.sessionDate.setText(dateFormatter.print(event.date.getTime()));
            }
            sessionViewHolder.sessionTime.setText(timeFormatter.print(event.date.getTime()));
            // The event message must hold a JSON object; missing rx or tx count as 0, so rx 1000
            // and tx 500 pass 1500 to formatLimit, and rx 1000 alone passes 1000.
            final JsonObject session = new JsonParser().parse(event.message).getAsJsonObject();

            long sessionRx = 0;
            if (session.has("rx")) {
                sessionRx = session.get("rx").getAsLong();
            }
            long sessionTx = 0;
            if (session.has("tx")) {
                sessionTx = session.get("tx").getAsLong();
            }
            sessionViewHolder.sessionData.setText(DataFormatter.formatLimit(context, sessionRx + sessionTx));
            if (session.has("time")) {
                final long sessionTime = session.get("time").getAsLong();
                sessionViewHolder.sessionLengthTime.setText(AndroidHelper.formatDurationFull(context, sessionTime));
            } else {
                // Clears text left from a recycled row when the session has no duration.
                sessionViewHolder.sessionLengthTime.setText(null);
            }
            sessionViewHolder.iconApp.setVisibility(showSim ? View.GONE : View.VISIBLE);
            sessionViewHolder.simCardUsage.setVisibility(showSim ? View.VISIBLE : View.GONE);

            if (showSim) {
                // A session without sub_id is shown with SIM number 1.
                final int simNumber = (session.has("sub_id")) ?
                        session.get("sub_id").getAsInt() :
                        1;
                sessionViewHolder.simCardUsage.setImageDrawable(SimIconRenderer.getSimCardIcon(context, simNumber, false, true));
            }
        }
    }

    /**
     * Holds both the adapter's lock and the list's lock, so it cannot interleave with another
     * reload or with the read in onBindViewHolder; notifyDataSetChanged runs after the list lock
     * is released.
     */
    public synchronized void reload() {
        synchronized (sessions) {
            sessions.clear();
            sessions.addAll(Event.getRecent(context, this.context.getResources().getInteger(R.integer.def_last_sessions_number)));
        }
        notifyDataSetChanged();
    }

    /**
     * With 3 sessions this returns 4, and onBindViewHolder maps position 1 to the first session.
     */
    @Override
    public int getItemCount() {
        // One extra row for the header, shown only when there are sessions
        return sessions.size() == 0 ? 0 : sessions.size() + 1;
    }
}
