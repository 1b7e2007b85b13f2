/*
 * Shows a daily data-usage chart for one SIM slot, the transmitted and received totals for the
 * selected day, and a sliding panel with that day's events. `loadChartForSlot` saves the slot,
 * shows the loading view and posts `reloadTask` with a delay; `reloadTask` runs
 * `LoadChartDataTask`, which fills `usageRecords` and feeds the chart through a `MemoryCursor`.
 * Selecting a chart item sets `selectedTime`, which is read by `LoadSummaryTask` (started when the
 * panel expands) and by the CSV share export. The billing license decides whether the share and
 * SIM menu items exist; without multi-SIM support the slot is forced to 1. Slot 0 runs queries
 * without a subscription filter, and any other slot is passed to the per-subscription queries.
 */
package com.dradator.datasharing.dashboard;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.R;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.providers.MemoryCursor;
import com.dradator.datasharing.providers.RealtimeStats;
import com.dradator.datasharing.telephony.SimInfo;
import com.dradator.datasharing.ui.DayEventsLayout;
import com.dradator.datasharing.ui.SimCardDropdownAdapter;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.DataFormatter;
import com.dradator.datasharing.util.SimIconRenderer;
import com.google.android.gms.analytics.HitBuilders;
import com.ruesga.timelinechart.TimelineChartView;
import com.ruesga.timelinechart.helpers.ColorHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ActivityLogFragment extends BaseFragment implements BillingManager.PurchaseListener {

    private TextView dataUsageText;
    private TextView dataUsageUnitsText;
    private TextView txDataUsageText;
    private TextView txDataUsageUnitsText;
    private TextView rxDataUsageText;
    private TextView rxDataUsageUnitsText;
    private TimelineChartView chartView;
    private ImageView txIcon;
    private ImageView rxIcon;

    private DayEventsLayout dayEventsLayout;

    private View loadingView;

    private LoadSummaryTask summaryTask;
    private AsyncTask<Void, Void, MemoryCursor> loadTask;
    private Handler handler;

    /**
     * -1 means no chart item is selected. It is set in the chart selection callbacks and read by
     * the summary task and the share export.
     */
    private long selectedTime = -1L;

    private String unknownValueText;

    /**
     * Written by `LoadChartDataTask` on its background thread and read on the UI thread by
     * `buildShareUri`; it stays null until the first load finishes.
     */
    private List<RealtimeStats> usageRecords;

    private MenuItem shareMenuItem;
    private MenuItem simMenuItem;
    private View simMenuAnchor;

    private BillingManager purchaseManager;

    /**
     * Restored from preferences in `onCreate`, and persisted again on every `loadChartForSlot`
     * call.
     */
    private int simSlot = 0;

    /**
     * Expanding the panel locks the drawer, disables sharing and chart interaction, and starts a
     * summary load for the selected day. Collapsing reverses all of this and cancels the load.
     */
    private final DayEventsLayout.PanelListener dayEventsListener = new DayEventsLayout.PanelListener() {
        @Override
        public void onExpanded() {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setDrawerLocked(true);
                if (shareMenuItem != null) {
                    shareMenuItem.setEnabled(false);
                }
                chartView.setEnabled(false);
                // A cancelled `AsyncTask` skips `onPostExecute`, so a stale load can never
                // overwrite the panel after a newer one starts.
                if (summaryTask != null) {
                    summaryTask.cancel(true);
                    summaryTask = null;
                }
                summaryTask = new LoadSummaryTask();
                summaryTask.execute();
            }
        }

        @Override
        public void onCollapsed() {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setDrawerLocked(false);
                if (shareMenuItem != null) {
                    shareMenuItem.setEnabled(true);
                }
                chartView.setEnabled(true);
                if (summaryTask != null) {
                    summaryTask.cancel(true);
                    summaryTask = null;
                }
            }
        }

        @Override
        public void onSlide(float percentOpen) {
            // Nothing to do
        }
    };

    public ActivityLogFragment() {
        super(R.layout.fragment_activity_log, R.string.menu_activity_log_title);
        // `new Handler()` binds to the looper of the constructing thread. Delayed reloads
        // therefore run `reloadTask` on that thread.
        handler = new Handler();
    }

    @Override
    public String getTitle() {
        return "ActivityLogFragment";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        purchaseManager = ((MainActivity) getActivity()).getBillingManager();
        if (purchaseManager != null) {
            purchaseManager.removePurchaseListener(this);
        }
        // Drops a pending delayed reload so no new load task starts after destruction.
        handler.removeCallbacks(reloadTask);
        if (loadTask != null && !loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        unknownValueText = getContext().getString(R.string.unknown_value);

        purchaseManager = ((MainActivity) getActivity()).getBillingManager();
        if (purchaseManager != null) {
            purchaseManager.addPurchaseListener(this);
        }
        // `onStatusChanged` may itself call `loadChartForSlot`. The call below then removes that
        // pending `reloadTask` and posts it again, so only one load runs.
        onStatusChanged();
        loadChartForSlot(simSlot, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (dayEventsLayout != null) {
            dayEventsLayout.removeListener(dayEventsListener);
        }
        if (loadTask != null && !loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
        }
        if (summaryTask != null) {
            summaryTask.cancel(true);
            summaryTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the selected sim
        simSlot = AppPreferences.getPreferredSimCard(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            setHasOptionsMenu(true);

            loadingView = v.findViewById(R.id.loading);

            // Layouts
            dataUsageText = (TextView) v.findViewById(R.id.data_usage);
            dataUsageUnitsText = (TextView) v.findViewById(R.id.data_usage_units);
            txDataUsageText = (TextView) v.findViewById(R.id.tx_data_usage);
            txDataUsageUnitsText = (TextView) v.findViewById(R.id.tx_data_usage_units);
            rxDataUsageText = (TextView) v.findViewById(R.id.rx_data_usage);
            rxDataUsageUnitsText = (TextView) v.findViewById(R.id.rx_data_usage_units);
            txIcon = (ImageView) v.findViewById(R.id.tx);
            rxIcon = (ImageView) v.findViewById(R.id.rx);

            // Chart
            chartView = (TimelineChartView) v.findViewById(R.id.graph);
            // The same theme-dependent blue is used for the whole chart and its graph area.
            int bgColor = AppPreferences.isAppDarkTheme(getContext()) ?
                    R.color.blue_500_dark : R.color.blue_500;
            chartView.setBackgroundColor(ContextCompat.getColor(getContext(), bgColor));
            chartView.setGraphAreaBackground(ContextCompat.getColor(getContext(), bgColor));
            chartView.setAlwaysEnsureSelection(true);
            chartView.setAnimateCursorTransition(true);
            chartView.setFollowCursorPosition(false);
            chartView.setSelectionSoundEffectSource(R.raw.selection_effect);
            chartView.addOnSelectedItemChangedListener(new TimelineChartView.OnSelectedItemChangedListener() {
                @Override
                public void onSelectedItemChanged(TimelineChartView.Item item, boolean fromUser) {
                    // The item's two series values map to the cursor's data columns in column
                    // order.
                    selectedTime = item.timestamp;
                    showSelection(item.series[0], item.series[1]);
                }
                @Override
                public void onNothingSelected() {
                    selectedTime = -1L;
                    // Passing -1 for both values makes `showSelection` show the unknown
                    // placeholder.
                    showSelection(-1D, -1D);
                }
            });
            chartView.addOnColorPaletteChangedListener(new TimelineChartView.OnColorPaletteChangedListener() {
                @Override
                public void onColorPaletteChanged(int[] colors) {
                    // Tints the direction icons with the chart's series colors so they match the
                    // plotted lines.
                    rxIcon.setColorFilter(ColorHelper.createColorFilter(colors[0]));
                    txIcon.setColorFilter(ColorHelper.createColorFilter(colors[1]));
                }
            });
            chartView.setOnClickItemListener(new TimelineChartView.OnClickItemListener() {
                @Override
                public void onClickItem(TimelineChartView.Item item, int column) {
                    // Select the tapped item
                    chartView.selectItem(item.timestamp);
                }
            });

            // Panel
            dayEventsLayout = (DayEventsLayout) v.findViewById(R.id.day_events);
            dayEventsLayout.addListener(dayEventsListener);
        }

        return v;
    }

    @Override
    public boolean handleBackPressed() {
        // Back first collapses an open panel and consumes the event. Only a collapsed panel lets
        // the base class decide.
        if (dayEventsLayout.isExpanded()) {
            dayEventsLayout.collapse();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mn_share_info:
                Locale locale = AndroidHelper.getConfiguredLocale(getContext());
                DateTimeFormatter dateFormatter = DateTimeFormat.shortDate().withLocale(locale);
                // Fixed US locale `yyyyMMdd` keeps file-name digits independent of the user's
                // locale, unlike the title, which uses the configured locale.
                SimpleDateFormat numberFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);

                // `left` starts one month before the selected day. Whenever the timezone-adjusted
                // current time is at or after that point, `left` is replaced by the current time.
                long left = new DateTime().withMillis(selectedTime).minusMonths(1).getMillis();
                if (AndroidHelper.getTimezoneAdjustedNow().getTime() >= left) {
                    left = AndroidHelper.getTimezoneAdjustedNow().getTime();
                }

                // Share also contains the range
                String csvTitle = getString(R.string.app_name) + ": " +
                        dateFormatter.print(left) + "/" + dateFormatter.print(selectedTime);
                String filename = getString(R.string.app_name) + "_" +
                        numberFormatter.format(left) + "_" +
                        numberFormatter.format(selectedTime);
                // `buildShareUri` writes the CSV into the cache directory and returns a URI for
                // it, which is then shared as `text/csv`.
                AndroidHelper.shareFile(getContext(),
                        getString(R.string.activity_log_share), csvTitle,
                        buildShareUri(getContext(), filename, left, dateFormatter), "text/csv");

                // Analytics tracking
                getTracker().send(
                        new HitBuilders.EventBuilder().setCategory("Actions").setAction("Share")
                                .setLabel("StatsCSV").build());
                break;

            case R.id.mn_sim:
                showSimMenu();
                break;

        }
        // Still delegated so the base class handles the home button for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Unlicensed users get no options menu at all. `shareMenuItem` then stays null, which the
        // panel listener guards against.
        if (purchaseManager != null && purchaseManager.checkLicense()) {
            inflater.inflate(R.menu.menu_log_options, menu);
            shareMenuItem = menu.findItem(R.id.mn_share_info);

            // Sim card only for pro users
            simMenuItem = menu.findItem(R.id.mn_sim);
            // With one SIM or none, the SIM item is removed and slot 1 is loaded. `showLoading` is
            // false here because invalidating the menu would call this method again.
            if (SimInfo.getInstance().getSimCount() <= 1) {
                menu.removeItem(R.id.mn_sim);
                simMenuItem = null;
                simSlot = 1;
                loadChartForSlot(simSlot, false);
            } else {
                simMenuItem.setIcon(SimIconRenderer.getSimIcon(getContext(), simSlot));
                // Posted so the lookup runs after menu creation finishes, when the toolbar has a
                // view with the item's id. `showSimMenu` does nothing until this anchor is found.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            simMenuAnchor = getActivity().findViewById(simMenuItem.getItemId());
                        }
                    }
                });
            }
        }
    }

    /**
     * A -1 pair shows the unknown placeholder in the three value fields and leaves the unit labels
     * unchanged. Real values are formatted into all six text views, and the panel switches to its
     * loading state.
     */
    private void showSelection(double tx, double rx) {
        if (tx != -1D && rx != -1D) {
            // Update the summary
            DataFormatter.updateUsageViews(getContext(), rx, tx,
                    dataUsageText, dataUsageUnitsText,
                    txDataUsageText, txDataUsageUnitsText,
                    rxDataUsageText, rxDataUsageUnitsText);

            // Update the panel
            dayEventsLayout.showLoading();

        } else {
            dataUsageText.setText(unknownValueText);
            txDataUsageText.setText(unknownValueText);
            rxDataUsageText.setText(unknownValueText);
        }
    }

    /**
     * Builds a semicolon-separated CSV with a header row (date, received, transmitted, total),
     * then one row for each loaded record whose date lies in `[leftTime, selectedTime]`, both ends
     * included. The total column is `rxBytes + txBytes`. If no records are loaded yet, the file
     * holds only the header. The file name is sanitized and given a `.csv` extension.
     */
    public Uri buildShareUri(Context context, String fileName,
                             long leftTime, DateTimeFormatter dateFormatter) {
        /*
         * Write to the cache dir for file sharing
         */
        final StringBuilder sb = new StringBuilder();
        sb.
                append(context.getString(R.string.date)).append(";").
                append(context.getString(R.string.activity_log_received)).append(";").
                append(context.getString(R.string.activity_log_transmitted)).append(";").
                append(context.getString(R.string.activity_log_total));
        if (usageRecords != null) {
            for (RealtimeStats rs : usageRecords) {
                if (leftTime <= rs.date.getTime() &&
                        selectedTime >= rs.date.getTime()) {
                    sb.append("\n");
                    sb.
                            append(dateFormatter.print(rs.date.getTime())).append(";").
                            append(DataFormatter.formatLimit(getContext(), rs.rxBytes)).append(";").
                            append(DataFormatter.formatLimit(getContext(), rs.txBytes)).append(";").
                            append(DataFormatter.formatLimit(getContext(), (rs.rxBytes + rs.txBytes)));
                }
            }
        }
        final File f = new File(context.getCacheDir(), AndroidHelper.sanitizeFileName(fileName) + ".csv");
        AndroidHelper.writeTextFile(f, sb.toString(), true);
        return AndroidHelper.getFileUri(context, f);
    }

    @Override
    public void onStatusChanged() {
        // Status callbacks can arrive while detached, so every UI step is guarded by the activity
        // check.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();

            // Update the view
            boolean multisim = purchaseManager != null &&
                    purchaseManager.checkLicense() &&
                    SimInfo.getInstance().getSimCount() > 1;
            dayEventsLayout.setHasSimCardSupport(multisim);
            if (!multisim) {
                simSlot = 1;
                loadChartForSlot(simSlot, true); // Load the first sim card
            }
        }
    }

    private void showSimMenu() {
        // If the anchor view was never found, the tap is ignored.
        if (simMenuAnchor != null) {
            final ListPopupWindow popup = new ListPopupWindow(getContext());
            final SimCardDropdownAdapter adapter = new SimCardDropdownAdapter(getContext());
            popup.setAnchorView(simMenuAnchor);
            popup.setAdapter(adapter);
            popup.setContentWidth(adapter.measureMaxWidth());
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                    popup.dismiss();
                    // The list position is used directly as the slot number.
                    loadChartForSlot(position, true);
                }
            });
            popup.setModal(true);
            popup.show();
        }
    }

    /**
     * Debounced. Each call cancels any pending `reloadTask` and posts it again 200 ms later, so
     * fast repeated slot changes start only one load.
     */
    private void loadChartForSlot(int simSlot, boolean showLoading) {
        if (getActivity() != null) {
            // Update the app preferences
            AppPreferences.setPreferredSimCard(getContext(), simSlot);

            // Invalidating the menu refreshes the SIM icon for the new slot.
            if (showLoading) {
                getActivity().invalidateOptionsMenu();
            }

            // Launch a new load task
            ActivityLogFragment.this.simSlot = simSlot;
            // A running load for the previous slot is cancelled so its result cannot replace the
            // new slot's chart.
            if (loadTask != null && !loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                loadTask.cancel(true);
            }
            // The chart stays hidden until `onPostExecute` fills it.
            loadingView.setVisibility(View.VISIBLE);
            chartView.setVisibility(View.INVISIBLE);
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, 200);
        }
    }

    private final Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler thread, so `loadTask` is always assigned there.
            loadTask = new LoadChartDataTask();
            loadTask.execute();
        }
    };

    private class LoadChartDataTask extends AsyncTask<Void, Void, MemoryCursor> {
        @Override
        protected MemoryCursor doInBackground(final Void... args) {
            // The query range runs from the timezone-adjusted current time to the local start of
            // the next day.
            final Date from = AndroidHelper.getTimezoneAdjustedNow();
            final Date to = DateTime.now().withTimeAtStartOfDay().
                    plusDays(1).toDate();
            // Reads the shared `simSlot` field at query time. A later slot change is handled by
            // cancelling this task.
            if (simSlot == 0) {
                usageRecords = RealtimeStats.queryDaily(getContext(), from, to);
            } else {
                usageRecords = RealtimeStats.queryDailyForSub(getContext(), from, to, simSlot);
            }
            // One row per daily record, with the timestamp first and then the received and
            // transmitted byte counts.
            final MemoryCursor c = new MemoryCursor(new String[]{
                    "date", "rx", "tx"});
            for (RealtimeStats rs : usageRecords) {
                c.addRow(new Long[]{
                        rs.date.getTime(), rs.rxBytes, rs.txBytes
                });
            }
            return c;
        }

        @Override
        protected void onPostExecute(MemoryCursor c) {
            // Update the chart
            chartView.setData(c, 0);

            // Hide the loading view
            loadingView.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);
        }
    }

    private class LoadSummaryTask extends AsyncTask<Void, Void, Pair<List<Event>, List<RealtimeStats>>> {
        @Override
        protected Pair<List<Event>, List<RealtimeStats>> doInBackground(Void... args) {
            // The range is one day long. For example, a selected midnight gives the following
            // midnight as `dayEnd`.
            final long dayEnd = new DateTime().withMillis(selectedTime)
                    .plusDays(1).getMillis();
            List<Event> events;
            List<RealtimeStats> rt;

            if (simSlot == 0) {
                events = Event.getRange(getContext(), new Date(selectedTime), new Date(dayEnd));
                rt = RealtimeStats.queryRange(getContext(), new Date(selectedTime), new Date(dayEnd));
            } else {
                events = Event.getBetweenForSubId(getContext(), new Date(selectedTime), new Date(dayEnd), simSlot);
                rt = RealtimeStats.queryRangeForSub(getContext(), new Date(selectedTime), new Date(dayEnd), simSlot);
            }
            return new Pair<List<Event>, List<RealtimeStats>>(events, rt);
        }

        @Override
        protected void onPostExecute(Pair<List<Event>, List<RealtimeStats>> result) {
            // The panel receives the selected day plus both lists: events and realtime stats.
            dayEventsLayout.setEvents(selectedTime, result);
        }
    }

}
