/*
 * Shows the connection history of one tethering client, with a header for its type, name, IP, MAC
 * and last-seen time above a list of sessions. A background AsyncTask reads the events found by
 * searching messages for the client's MAC. It pairs each connect with the next disconnect to form
 * sessions, sorts them newest first and hands them to a RecyclerView. The client details and the
 * loaded sessions are held in static fields, which the static exportCsv reads to build the CSV
 * file behind the share menu item. That menu is inflated only when BillingManager.checkLicense
 * passes, and onStatusChanged rebuilds it when the billing listener fires. onAttach locks the
 * activity drawer, and the toolbar back arrow unlocks it and returns to the dashboard.
 */
package com.dradator.datasharing.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.R;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.tether.TetherClient;
import com.dradator.datasharing.ui.ClientLogAdapter;
import com.dradator.datasharing.util.AndroidHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ocpsoft.prettytime.PrettyTime;

public class ClientLogFragment extends BaseFragment implements BillingManager.PurchaseListener {
    /**
     * Relative last-seen phrase set in onCreateView and reused by exportCsv for its "connected"
     * line.
     */
    private static String lastSeenText;
    private static String clientName;
    private static String clientIp;
    private static String clientMac;
    /**
     * Null from onCreate until showEntries publishes the loaded list; the share action does
     * nothing while it is null.
     */
    private static List<ClientLogAdapter.LogEntry> logEntries;

    /**
     * Used here only to query purchases and to gate the options menu through checkLicense.
     */
    private BillingManager eventLoader;
    /**
     * Picks the header icon: 1 is mobile, 2 is PC, and any other value is unknown.
     */
    private int clientType;
    private RecyclerView eventsList;
    private TextView emptyView;
    private View loadingView;

    /**
     * An AsyncTask instance can be executed only once, so this flag keeps onActivityCreated from
     * calling execute a second time, which would throw IllegalStateException.
     */
    private boolean loadTaskRunning;
    /**
     * doInBackground builds the session list off the main thread, and onPostExecute then binds it
     * on the UI thread.
     */
    private final AsyncTask<Void, Void, List<ClientLogAdapter.LogEntry>> loadTask =
            new AsyncTask<Void, Void, List<ClientLogAdapter.LogEntry>>() {
                @Override
                protected List<ClientLogAdapter.LogEntry> doInBackground(Void... voids) {
                    return loadEntries(voids);
                }

                @Override
                protected void onPostExecute(List<ClientLogAdapter.LogEntry> logEntries) {
                    showEntries(logEntries);
                }

                // Pairing follows the order of the list returned by Event.searchByMessage. With no
                // events it returns an empty list, which shows the empty view.
                protected List<ClientLogAdapter.LogEntry> loadEntries(Void... voids) {
                    List<ClientLogAdapter.LogEntry> logEntries = new LinkedList<>();

                    List<Event> events = Event.searchByMessage(getContext(), clientMac);
                    if (events.size() > 0) {
                        Locale locale = AndroidHelper.getConfiguredLocale(getContext());
                        DateTimeFormatter dateFormat;
                        String localizedFormat = getString(R.string.full_date_format);
                        // An empty localized pattern falls back to Joda's full date style for the
                        // configured locale.
                        if (localizedFormat.isEmpty()) {
                            dateFormat = DateTimeFormat.fullDate().withLocale(locale);
                        } else {
                            dateFormat = DateTimeFormat.forPattern(localizedFormat).withLocale(locale);
                        }
                        // Follows the device 24-hour setting: 14:05 prints as "14:05" with "H:mm"
                        // and as "2:05 PM" with "h:mm a".
                        DateTimeFormatter timeFormat = DateFormat.is24HourFormat(getContext()) ?
                                DateTimeFormat.forPattern("H:mm") : DateTimeFormat.forPattern("h:mm a");
                        timeFormat = timeFormat.withLocale(AndroidHelper.getConfiguredLocale(getContext()));

                        // State 2 means a connect was seen and a disconnect is awaited; state 3
                        // means a connect is awaited. Event codes other than 2 and 3 never change
                        // the state.
                        final int STATE_CHECK_START = 2;
                        final int STATE_CHECK_STOP = 3;

                        int state = STATE_CHECK_STOP;
                        long startEvent = -1;
                        String eventStartDate = null;
                        int iface = -1;

                        // Pairs each connect event (2) with the following disconnect event (3)
                        for (int i = 0; i < events.size(); i++) {
                            Event event = events.get(i);

                            // Trace: connect at 10:00, connect at 10:05, disconnect at 10:30 gives
                            // one session from 10:00 lasting 30 minutes. The second connect is
                            // ignored while waiting, and a disconnect with no open connect is
                            // skipped.
                            if (state == STATE_CHECK_STOP && event.event == 2) {
                                startEvent = event.date.getTime();
                                iface = parseIface(event);
                                // The date and time go on two lines of the same label.
                                eventStartDate = dateFormat.print(event.date.getTime()) + "\n" +
                                        timeFormat.print(event.date.getTime());
                                state = STATE_CHECK_START;
                            } else if (state == STATE_CHECK_START && event.event == 3) {
                                ClientLogAdapter.LogEntry entry = new ClientLogAdapter.LogEntry();
                                entry.timestamp = startEvent;
                                entry.eventDate = eventStartDate;
                                entry.type = iface;
                                // Duration in milliseconds, from the stored connect time to this
                                // disconnect.
                                entry.duration = event.date.getTime() - startEvent;
                                logEntries.add(entry);

                                state = STATE_CHECK_STOP;
                            }
                        }

                        // Client still connected: entry without a known duration
                        if (state == STATE_CHECK_START) {
                            ClientLogAdapter.LogEntry entry = new ClientLogAdapter.LogEntry();
                            // Long.MAX_VALUE makes the open session sort to the top. A duration of
                            // -1 marks it so exportCsv leaves it out of rows and totals.
                            entry.timestamp = Long.MAX_VALUE;
                            entry.eventDate = eventStartDate;
                            entry.type = iface;
                            entry.duration = -1;
                            logEntries.add(entry);
                        }

                        // Sorts newest first. Explicit comparisons are used because subtracting
                        // Long.MAX_VALUE from a timestamp would overflow.
                        Collections.sort(logEntries, new Comparator<ClientLogAdapter.LogEntry>() {
                            @Override
                            public int compare(ClientLogAdapter.LogEntry e1, ClientLogAdapter.LogEntry e2) {
                                if (e1.timestamp == e2.timestamp) {
                                    return 0;
                                } else if (e1.timestamp < e2.timestamp) {
                                    return 1;
                                }
                                return -1;
                            }
                        });
                    }

                    return logEntries;
                }

                // Runs on the UI thread and replaces the placeholder adapter set in onCreateView.
                // It also publishes the list to the static field, which enables sharing.
                protected void showEntries(List<ClientLogAdapter.LogEntry> logEntries) {
                    boolean empty = logEntries.isEmpty();

                    loadingView.setVisibility(View.GONE);
                    emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                    eventsList.setVisibility(!empty ? View.VISIBLE : View.GONE);

                    eventsList.setAdapter(new ClientLogAdapter(getContext(), logEntries));
                    ClientLogFragment.logEntries = logEntries;
                }

                // Reads the integer "iface" from the event's JSON message. Any failure leaves the
                // default 2, whether the message is not JSON, the key is missing (get returns
                // null) or the value is not a number.
                private int parseIface(Event event) {
                    int connectionType = 2;

                    try {
                        connectionType = new JsonParser().parse(event.message)
                                .getAsJsonObject().get("iface").getAsInt();
                    } catch (Exception e) {}

                    return connectionType;
                }
            };

    public ClientLogFragment() {
        super(R.layout.fragment_client_log, R.string.menu_client_log_title);
    }

    /**
     * When the display name is empty, the host name is used as the name. A name equal to "ip" is
     * treated by onCreateView and exportCsv as "no separate name".
     */
    public static ClientLogFragment newInstance(TetherClient client) {
        // Values travel in the arguments Bundle so they survive fragment recreation; onCreate
        // reads them back under the same keys.
        ClientLogFragment fragment = new ClientLogFragment();
        Bundle extras = new Bundle();

        extras.putInt("type", client.getType());
        extras.putString("name", TextUtils.isEmpty(client.getDisplayName()) ?
                client.getHostName() : client.getDisplayName());
        extras.putString("ip", client.getIpAddress());
        extras.putString("mac", client.getMacAddress());
        // Stored as epoch milliseconds and turned into a relative phrase in onCreateView.
        extras.putLong("lastSeen", client.getLastSeen().getTime());

        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "ClientLogFragment";
    }

    @Override
    public int getNavigationIconRes() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static fields set here are shared by all instances, and the last one created wins.
        // The last client's sessions are dropped until this client's load has finished.
        logEntries = null;
        // Requires arguments from newInstance, because without them getArguments() returns null.
        clientType = getArguments().getInt("type");
        clientName = getArguments().getString("name");
        clientIp = getArguments().getString("ip");
        clientMac = getArguments().getString("mac");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread, and a cancelled AsyncTask does not call
        // onPostExecute, so showEntries never touches views of a destroyed fragment.
        if (loadTaskRunning) {
            loadTask.cancel(true);
            loadTaskRunning = false;
        }
    }

    @Override
    @SuppressLint("PrivateResource")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // All view binding is skipped when the base class returns no view.
        View parentView = super.onCreateView(inflater, container, savedInstanceState);

        if (parentView != null) {
            // PrettyTime gives a phrase such as "5 minutes ago". It is computed once per view
            // creation and does not advance while the screen stays open.
            lastSeenText = new PrettyTime(AndroidHelper.getConfiguredLocale(context))
                    .format(new Date(getArguments().getLong("lastSeen")));

            Toolbar toolbar = (Toolbar) parentView.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setHasOptionsMenu(true);
            // Back navigation unlocks the drawer that onAttach locked and selects the dashboard
            // menu item before handing this fragment to setCurrentFragment.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.setDrawerLocked(false);
                        mainActivity.selectMenuItem(R.id.menu_dashboard);
                        mainActivity.setCurrentFragment(ClientLogFragment.this);
                    }
                }
            });

            ImageView clientTypeIcon = (ImageView) parentView.findViewById(R.id.type);
            TextView clientNameTxt = (TextView) parentView.findViewById(R.id.name);
            TextView clientIpLabel = (TextView) parentView.findViewById(R.id.ip_address_label);
            TextView clientIpTxt = (TextView) parentView.findViewById(R.id.ip_address);
            TextView clientMacTxt = (TextView) parentView.findViewById(R.id.mac_address);
            TextView clientLastSeen = (TextView) parentView.findViewById(R.id.last_seen);

            switch (clientType) {
                case 1:
                    clientTypeIcon.setImageResource(R.drawable.ic_device_type_mobile);
                    break;
                case 2:
                    clientTypeIcon.setImageResource(R.drawable.ic_device_type_pc);
                    break;
                default:
                    clientTypeIcon.setImageResource(R.drawable.ic_device_type_unknown);
                    break;
            }

            clientNameTxt.setText(clientName);
            clientIpTxt.setText(clientIp);
            // The IP row is hidden when it equals the name. clientIp must be non-null here.
            clientIpTxt.setVisibility(clientIp.equals(clientName) ? View.GONE : View.VISIBLE);
            // The label always follows the visibility of the IP value.
            clientIpLabel.setVisibility(clientIpTxt.getVisibility());
            clientMacTxt.setText(clientMac);
            clientLastSeen.setText(lastSeenText);

            eventsList = (RecyclerView) parentView.findViewById(R.id.events);
            eventsList.setLayoutManager(new LinearLayoutManager(context));
            eventsList.setHasFixedSize(true);
            // Empty placeholder so the list has an adapter before the background load completes.
            eventsList.setAdapter(new ClientLogAdapter(getContext(), new ArrayList<ClientLogAdapter.LogEntry>()));

            emptyView = (TextView) parentView.findViewById(R.id.empty);
            loadingView = parentView.findViewById(R.id.loading);
        }

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setDrawerLocked(true);
        mainActivity.setCurrentFragment(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new manager is created each time the activity is created. Registering the listener
        // lets onStatusChanged refresh the menu when the manager reports a change.
        eventLoader = new BillingManager(getContext());
        eventLoader.addPurchaseListener(this);
        eventLoader.queryPurchases();
        if (!loadTaskRunning) {
            loadTask.execute();
            loadTaskRunning = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mn_share_info:
                // Nothing is shared before this client's sessions have loaded.
                if (logEntries == null) {
                    break;
                }
                // Fourteen-digit local timestamp, formatted in Locale.US so the file name gets
                // ASCII digits whatever the device language.
                String dateString = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                String mailSubject = getString(R.string.app_name) + ": " + clientName;
                // exportCsv sanitizes this name and appends ".csv".
                String fileName = getString(R.string.app_name) + "_" + clientName + "_" + dateString;
                AndroidHelper.shareFile(getContext(), getString(R.string.client_log_share),
                        mailSubject, exportCsv(getContext(), fileName), "text/csv");

                getTracker().send(new HitBuilders.EventBuilder().setCategory("Actions").setAction("Share")
                        .setLabel("ClientCSV").build());
                break;
        }

        // The superclass result is returned even after the share item has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before onActivityCreated creates eventLoader, no menu is inflated.
        if (eventLoader != null && eventLoader.checkLicense()) {
            inflater.inflate(R.menu.menu_client_options, menu);
        }
    }

    /**
     * Static, and built only from the static fields, so it reflects the most recently created
     * instance. logEntries must be non-null, which the share action checks. Writes a summary
     * block, a blank line, then semicolon-separated rows into the cache directory and returns a
     * shareable Uri for that file.
     */
    public static Uri exportCsv(Context context, String filename) {
        StringBuilder summary = new StringBuilder();
        StringBuilder csv = new StringBuilder();

        // When the name is just the IP, only one IP line is written instead of separate name and
        // IP lines.
        if (clientIp.equals(clientName)) {
            summary.append(context.getString(R.string.client_log_ip)).append(" ")
                    .append(clientIp).append("\n");
        } else {
            summary.append(context.getString(R.string.client_log_name)).append(" ")
                    .append(clientName).append("\n")
                    .append(context.getString(R.string.client_log_ip)).append(" ")
                    .append(clientIp).append("\n");
        }

        summary.append(context.getString(R.string.client_log_mac)).append(" ")
                .append(clientMac).append("\n");
        summary.append(context.getString(R.string.client_log_connected)).append(" ")
                .append(lastSeenText).append("\n");

        long totalDuration = 0;
        Locale locale = AndroidHelper.getConfiguredLocale(context);
        DateTimeFormatter dateFormat = DateTimeFormat
                .forPattern(context.getString(R.string.export_date_format)).withLocale(locale);

        // The header row comes from a string array joined with ";", matching the two fields
        // written per row below.
        csv.append(TextUtils.join(";", context.getResources().getStringArray(R.array.client_log_fields_export)));
        for (ClientLogAdapter.LogEntry logEntry : logEntries) {
            // The open session (duration -1) gets no row and adds nothing to the total. For
            // example, sessions of 30 and 15 minutes plus an open one give two rows and a total of
            // 45 minutes.
            if (logEntry.duration != -1) {
                csv.append("\n");
                csv.append(dateFormat.print(logEntry.timestamp)).append(";");
                csv.append(AndroidHelper.formatDurationFull(context, logEntry.duration));
                totalDuration += logEntry.duration;
            }
        }
        summary.append(context.getString(R.string.client_log_total_duration)).append(" ")
                .append(AndroidHelper.formatDurationFull(context, totalDuration)).append("\n");

        summary.append("\n");
        // The summary is prepended only now, because the total duration is known only after the
        // loop.
        csv.insert(0, summary.toString());

        File file = new File(context.getCacheDir(), AndroidHelper.sanitizeFileName(filename) + ".csv");
        AndroidHelper.writeTextFile(file, csv.toString(), true);

        return AndroidHelper.getFileUri(context, file);
    }

    @Override
    public void onStatusChanged() {
        // The fragment may already be detached when the billing callback arrives.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
}
