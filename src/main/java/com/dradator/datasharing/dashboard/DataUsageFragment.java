/*
 * Shows one tethering session's data usage and uptime for a single limit type, and lets the user
 * switch and edit the data and time limits for that type. updateLimits reads limit settings from
 * AppPreferences into the toggles, labels and graph colors. updateSession turns the TetherStats
 * counters into text and into percentages of those limits, which the LimitsGraphView draws. It
 * caches the last status and stats so that onResume and onActivityResult can redraw without new
 * data. The host must be a MainActivity, because it is cast to get the BillingManager and to
 * change the selected menu item.
 */
package com.dradator.datasharing.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.DataSharingApplication;
import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.R;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.tether.TetherStats;
import com.dradator.datasharing.tether.TetherStatus;
import com.dradator.datasharing.ui.LimitsGraphView;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.DataFormatter;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Fragment to show data usage information
 */
public class DataUsageFragment extends Fragment implements View.OnClickListener, BillingManager.PurchaseListener {
    private View rootView;
    private LimitsGraphView graph;

    private TextView consumptionText;
    private TextView rxText;
    private TextView txText;

    private TextView uptimeText;
    private ToggleButton timeLimitToggle;
    private TextView timeLimitText;

    private ToggleButton dataLimitToggle;
    private TextView dataLimitText;

    private TextView consumptionUnitText;
    private TextView rxUnitText;
    private TextView txUnitText;
    private ImageView rxIcon;
    private ImageView txIcon;

    /**
     * Limit category read from the arguments, or -1 if none was given. It is passed to every
     * per-type AppPreferences lookup and to LimitDialogFragment, and type 0 also shows the
     * last-session label when no tether is active.
     */
    public int type;

    /**
     * Only applied to the graph in onCreateView, so calling setAnimate after the view exists has
     * no effect until the view is inflated again.
     */
    private boolean animate;
    /**
     * True from onSaveInstanceState until the next onResume. onClick ignores input meanwhile,
     * because showing a DialogFragment after the state is saved makes FragmentManager throw an
     * IllegalStateException.
     */
    private boolean saving;
    /**
     * True between onAttach and onDetach; applyTextColors does nothing outside that window.
     */
    private boolean attached;

    /**
     * "#0.#" is used for the zero placeholders; the "#0.##" pattern below shows at most two
     * fraction digits for limit labels, so 1.5 prints "1.5" and 2.0 prints "2".
     */
    private NumberFormat decimalFormat;
    private NumberFormat preciseFormat;

    private BillingManager billing;

    /**
     * Last non-null arguments given to updateSession once the view existed, kept so lifecycle
     * callbacks can redraw the session.
     */
    private TetherStatus tetherStatus;
    private TetherStats tetherStats;

    /**
     * Creates a new instance of the fragment
     *
     * @return DataUsageFragment The new instance
     */
    public static DataUsageFragment newInstance(int type) {
        DataUsageFragment fragment = new DataUsageFragment();

        // Passed as arguments so the type survives fragment recreation; onCreate reads it back.
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        type = arguments.getInt("type", -1);
        // Starts with no stats, so the first updateSession from onResume shows placeholders until
        // a caller passes real data.
        tetherStats = null;

        decimalFormat = new DecimalFormat("#0.#");
        preciseFormat = new DecimalFormat("#0.##");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_page_wheel, container, false);

        graph = (LimitsGraphView) rootView.findViewById(R.id.wheel);
        // Tapping the graph asks the host activity to switch to the activity log menu item.
        graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectMenuItem(R.id.menu_activity_log);
            }
        });
        graph.setAnimate(animate);

        consumptionText = (TextView) rootView.findViewById(R.id.consumption_data);
        rxText = (TextView) rootView.findViewById(R.id.rx_data);
        txText = (TextView) rootView.findViewById(R.id.tx_data);
        uptimeText = (TextView) rootView.findViewById(R.id.uptime);

        timeLimitToggle = (ToggleButton) rootView.findViewById(R.id.time_limit_toggle);
        timeLimitText = (TextView) rootView.findViewById(R.id.time_limit);
        ImageView timeLimitEdit = (ImageView) rootView.findViewById(R.id.time_limit_edit);

        dataLimitToggle = (ToggleButton) rootView.findViewById(R.id.data_usage_limit_toggle);
        dataLimitText = (TextView) rootView.findViewById(R.id.data_usage_limit);
        ImageView dataUsageLimitEdit = (ImageView) rootView.findViewById(R.id.data_usage_limit_edit);

        consumptionUnitText = (TextView) rootView.findViewById(R.id.consumption_data_unit);
        rxUnitText = (TextView) rootView.findViewById(R.id.rx_data_unit);
        txUnitText = (TextView) rootView.findViewById(R.id.tx_data_unit);
        rxIcon = (ImageView) rootView.findViewById(R.id.rx_icon);
        txIcon = (ImageView) rootView.findViewById(R.id.tx_icon);

        // All six limit controls share this fragment's onClick, which dispatches on the view id.
        timeLimitToggle.setOnClickListener(this);
        timeLimitEdit.setOnClickListener(this);
        timeLimitText.setOnClickListener(this);

        dataLimitToggle.setOnClickListener(this);
        dataUsageLimitEdit.setOnClickListener(this);
        dataLimitText.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result first refreshes the limit toggles and labels without animation, then redraws
        // the cached session with animation so the graph reflects limits read again from
        // preferences.
        updateLimits(false);
        updateSession(tetherStatus, tetherStats, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered as a purchase listener so onStatusChanged can refresh the toggles when
        // license state changes; onResume retries if the manager is still null here.
        billing = ((MainActivity) getContext()).getBillingManager();
        if (billing != null) {
            billing.addPurchaseListener(this);
        }
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters so the billing manager stops calling a detached fragment.
        if (billing != null) {
            billing.removePurchaseListener(this);
        }
        attached = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saving = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        saving = false;

        if (billing == null) {
            billing = ((MainActivity) getContext()).getBillingManager();
            if (billing != null) {
                billing.addPurchaseListener(this);
            }
        }

        // Redraws from preferences and the cached session without animation.
        updateLimits(false);
        updateSession(tetherStatus, tetherStats, false);
    }

    @Override
    public void onClick(View v) {
        if (!saving) {
            FragmentManager fm = getChildFragmentManager();
            boolean isEnabled;

            switch (v.getId()) {
                case R.id.time_limit_toggle:
                    if (requirePurchase("Timer")) {
                        // The new state is the inverse of the stored preference, not of the
                        // button. The button has already flipped itself on click, so it is set
                        // explicitly to stay in step with the preference.
                        isEnabled = !AppPreferences.isTimerLimitEnabled(getContext(), type);

                        AppPreferences.setTimerLimitEnabled(getContext(), type, isEnabled);
                        timeLimitToggle.setChecked(isEnabled);
                        updateSession(tetherStatus, tetherStats, false);

                        graph.animateSecondaryColor(isEnabled ? ContextCompat.getColor(getContext(), R.color.red_timer)
                                : ContextCompat.getColor(getContext(), R.color.red_timer_disabled),
                                true);
                    } else {
                        // Undoes the automatic flip from the click when no license is held.
                        timeLimitToggle.setChecked(false);
                    }
                    break;
                case R.id.time_limit:
                case R.id.time_limit_edit:
                    // The last argument picks the limit kind: 0 for the timer here, 1 for data
                    // usage below. Both dialogs share the "limits" tag.
                    LimitDialogFragment.newInstance(getString(R.string.timer_limit_title),
                            type, 0)
                            .show(fm, "limits");
                    break;

                case R.id.data_usage_limit_toggle:
                    if (requirePurchase("DataUsage")) {
                        isEnabled = !AppPreferences.isDataUsageLimitEnabled(getContext(), type);
                        AppPreferences.setDataUsageLimitEnabled(getContext(), type, isEnabled);
                        dataLimitToggle.setChecked(isEnabled);
                        updateSession(tetherStatus, tetherStats, false);

                        graph.animatePrimaryColor(isEnabled ? ContextCompat.getColor(getContext(), R.color.blue_data_usage)
                                : ContextCompat.getColor(getContext(), R.color.blue_data_usage_disabled), true);
                    } else {
                        dataLimitToggle.setChecked(false);
                    }
                    break;
                case R.id.data_usage_limit_edit:
                case R.id.data_usage_limit:
                    LimitDialogFragment.newInstance(getString(R.string.data_usage_limit_title),
                            type, 1)
                            .show(fm, "limits");
                    break;
            }
        }
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    private void updateLimits(boolean animate) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        boolean isEnabled = false;

        // A toggle is checked only when a license is held and its preference is enabled, so an
        // unlicensed user sees both off even if the stored preferences say on.
        if (billing != null && billing.checkLicense()) {
            isEnabled = true;
        }

        timeLimitToggle.setChecked(isEnabled && AppPreferences.isTimerLimitEnabled(ctx, type));
        long timerLimit = AppPreferences.getTimerLimit(ctx, type);
        timeLimitText.setText(AndroidHelper.formatDurationShort(ctx, timerLimit));
        // The timer limit drives the graph's secondary color and the data limit its primary color.
        // Each uses a dimmer variant while its toggle is off.
        graph.animateSecondaryColor(timeLimitToggle.isChecked() ? ContextCompat.getColor(ctx, R.color.red_timer)
                : ContextCompat.getColor(ctx, R.color.red_timer_disabled),
                animate);

        dataLimitToggle.setChecked(isEnabled && AppPreferences.isDataUsageLimitEnabled(ctx, type));

        double dataSizeBytes = AppPreferences.getDataUsageLimit(ctx, type);
        // The limit is stored in bytes and converted to MiB by dividing by 2^20. Above 1024 MiB it
        // is shown in GB: 1610612736 bytes gives 1536 MiB and then "1.5". Exactly 1024 MiB stays
        // in the MB format as "1024".
        double dataSize = dataSizeBytes / 1048576D;

        if (dataSize > 1024) {
            dataSize = dataSize / 1024;

            dataLimitText.setText(getString(R.string.limit_data_format_gb, preciseFormat.format(dataSize)));
        } else {
            dataLimitText.setText(getString(R.string.limit_data_format, preciseFormat.format(dataSize)));
        }

        graph.animatePrimaryColor(dataLimitToggle.isChecked() ?
                ContextCompat.getColor(ctx, R.color.blue_data_usage)
                : ContextCompat.getColor(ctx, R.color.blue_data_usage_disabled),
                animate);
    }

    /**
     * Updates the time and data values for the current tethering session
     *
     * @param status The current tethering status, or null
     * @param stats A TetherStats object containing the statistics, or null for no session
     * @param animate Whether or not to animate the change
     */
    public void updateSession(TetherStatus status, TetherStats stats, boolean animate) {
        // Before onCreateView, returns without caching the arguments, so those stats are not shown
        // later.
        if (rootView == null) {
            return;
        }

        Context ctx = getContext();
        // A null context or null stats shows placeholders but leaves the previous cache untouched.
        if (ctx == null || stats == null) {
            showUnknownTime();
            return;
        }

        this.tetherStatus = status;
        this.tetherStats = stats;

        // A totalTime of -1 marks an unknown duration.
        if (stats.totalTime == -1) {
            showUnknownTime();
        } else {

            byte consumptionPercent = 0;
            byte uptimePercent = 0;

            // For type 0, uptime is replaced by the last-session label whenever no tether is
            // active.
            if (type == 0 && (status == null || !status.isAnyActive())) {
                uptimeText.setText(R.string.last_session);
            } else uptimeText.setText(AndroidHelper.formatDurationFull(ctx, stats.totalTime));

            // Counters are passed as tx before rx, with the total, tx and rx views after them.
            DataFormatter.updateUsageViews(ctx, stats.txBytes, stats.rxBytes,
                    consumptionText, consumptionUnitText,
                    txText, txUnitText,
                    rxText, rxUnitText);

            double consumption = 0;

            // Mode 1 counts both directions towards the limit, otherwise only received data
            if (AppPreferences.getDataUsageMode(ctx) == 1) {
                consumption = stats.rxBytes + stats.txBytes;
            } else {
                consumption = stats.rxBytes;
            }

            // Percentages are stored as bytes from 0 to 100. A limit of 0 means no limit and gives
            // 0, a value over the limit clamps to 100, and anything else is truncated by the cast.
            // For example, 300 MiB used of a 1024 MiB limit gives 29.29, which becomes 29.
            long consumptionLimit = AppPreferences.getDataUsageLimit(ctx, type);
            long uptimeLimit = AppPreferences.getTimerLimit(ctx, type);

            // Only the limit value decides the percentage; whether the limit toggle is enabled
            // does not affect it.
            if (consumptionLimit == 0) {
                consumptionPercent = 0;
            } else if (consumptionLimit < consumption) {
                consumptionPercent = 100;
            } else {
                consumptionPercent = (byte) (100 * consumption / consumptionLimit);
            }

            if (uptimeLimit == 0) {
                uptimePercent = 0;
            } else if (uptimeLimit < stats.totalTime) {
                uptimePercent = 100;
            } else {
                // Same rule for time: 45 of a 60 limit gives 75.
                uptimePercent = (byte) (100 * stats.totalTime / uptimeLimit);
            }

            graph.setProgress(consumptionPercent, uptimePercent, animate);
        }
    }

    /**
     * Zeros the counters and the graph without animation. Unit labels keep whatever text they had
     * before.
     */
    private void showUnknownTime() {
        if (rootView == null) {
            return;
        }

        uptimeText.setText(R.string.unknown_time_value);
        consumptionText.setText(decimalFormat.format(0));
        rxText.setText(decimalFormat.format(0));
        txText.setText(decimalFormat.format(0));
        graph.setProgress((byte) 0, (byte) 0, false);
    }

    /**
     * Sets the graph's fill background color and adjusts the text colors.
     *
     * @param backgroundColor The fill background color for the graph
     * @param lightFill True to use light (white) text colors, false for the default secondary text color
     */
    public void applyTextColors(int backgroundColor, boolean lightFill) {
        // lightFill uses white for the total and 80% translucent white for the rest; otherwise
        // everything uses the secondary text color. The icons are replaced with freshly tinted
        // drawables so they match.
        Context ctx = getContext();

        if (ctx == null || rootView == null || !attached) {
            return;
        } else {
            int primaryColor = ContextCompat.getColor(ctx, (lightFill ? android.R.color.white : R.color.secondary_text));
            int secondaryColor = ContextCompat.getColor(ctx,
                    lightFill ? R.color.white_translucent_80 : R.color.secondary_text);

            graph.setFillBackgroundColor(backgroundColor);
            consumptionText.setTextColor(primaryColor);
            consumptionUnitText.setTextColor(primaryColor);

            txText.setTextColor(secondaryColor);
            txUnitText.setTextColor(secondaryColor);
            rxText.setTextColor(secondaryColor);
            rxUnitText.setTextColor(secondaryColor);
            uptimeText.setTextColor(secondaryColor);
            rxIcon.setImageDrawable(AndroidHelper.getTintedDrawable(ctx, R.drawable.ic_download, secondaryColor));
            txIcon.setImageDrawable(AndroidHelper.getTintedDrawable(ctx, R.drawable.ic_upload, secondaryColor));
        }
    }

    /**
     * Uses the given context rather than the fragment's own, and does nothing before the graph
     * view exists. The animation is loaded again on every call.
     */
    public void setPulseAnimation(Context context, boolean animate) {
        if (graph != null) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.pulse_animation);

            if (animate) {
                graph.startAnimation(anim);
            } else {
                graph.clearAnimation();
            }
        }
    }

    @Override
    public void onStatusChanged() {
        // Purchase state changed, so the toggles are re-evaluated against the license and
        // animated.
        updateLimits(true);
    }

    /**
     * Returns whether a license is held. When it is not and a billing manager exists, it shows the
     * pro dialog tagged with "RequestStartPurchaseWorkflow_" plus the action for the analytics
     * tracker. With no billing manager it returns false and shows nothing.
     */
    private boolean requirePurchase(String action) {
        boolean hasUnlocked = (billing != null && billing.checkLicense());

        if (!hasUnlocked) {
            if (billing != null) {
                Tracker tracker = ((DataSharingApplication) getActivity().getApplication()).getPrimaryTracker();
                billing.showProDialog(tracker, "RequestStartPurchaseWorkflow_" + action, true);
            }
        }

        return hasUnlocked;
    }
}
