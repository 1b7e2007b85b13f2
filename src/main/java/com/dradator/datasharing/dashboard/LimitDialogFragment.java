/*
 * Shows a dialog that sets one of four limits: a per-type timer, a per-type data allowance, a
 * disconnect time, or a disconnect battery level. For each mode it loads a step size, a maximum
 * step count and the current value from resources and AppPreferences. The seek bar then works in
 * steps, where value = progress × step. The edit icon switches to a text field in minutes or
 * megabytes. OK saves from whichever input is active, then calls the parent fragment's
 * onActivityResult with request code 0 and no data.
 */
package com.dradator.datasharing.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.R;
import com.dradator.datasharing.util.AndroidHelper;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class LimitDialogFragment extends DialogFragment implements
        DiscreteSeekBar.OnProgressChangeListener {
    private ViewGroup container;
    /**
     * Milliseconds for the timer and disconnect-time modes and bytes for data usage, as the minute
     * and MB conversions below show.
     */
    private long currentLimit;
    private TextView limitLabel;
    private DiscreteSeekBar limitSeekBar;
    private TextView manualLimitInput;
    /**
     * Set once the edit icon is tapped. Nothing switches back, so OK then always saves the typed
     * value.
     */
    private boolean manualEditing;

    // 0: timer, 1: data usage, 2: disconnect time, 3: disconnect battery
    private int limitMode;
    /**
     * Indexes steps and maxSteps. Modes 2 and 3 use one-element arrays, so there only limitType 0
     * is a valid index.
     */
    private int limitType;
    /**
     * Size of one seek bar step, in the units of currentLimit, for each limitType.
     */
    private int[] steps;

    public static LimitDialogFragment newInstance(String title, int limitType, int limitMode) {
        LimitDialogFragment fragment = new LimitDialogFragment();
        Bundle extras = new Bundle();

        extras.putString("title", title);
        extras.putInt("type", limitType);
        // The "limit" key holds the mode, while "type" holds limitType.
        extras.putInt("limit", limitMode);
        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;

        return getShowsDialog() ?
                super.onCreateView(inflater, container, savedInstanceState)
                : buildView(inflater, container);
    }

    private View buildView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.limits_dialog, container, false);

        limitType = getArguments().getInt("type");
        limitMode = getArguments().getInt("limit");
        // One-element holders for modes 2 and 3, which read single integers. Modes 0 and 1 replace
        // them with whole resource arrays.
        int maxSteps[] = new int[1];
        currentLimit = 0;
        steps = new int[1];

        switch (limitMode) {
            case 0:
                steps = getResources().getIntArray(R.array.def_timer_steps);
                maxSteps = getResources().getIntArray(R.array.def_timer_max_steps);
                currentLimit = AppPreferences.getTimerLimit(getContext(), limitType);
                break;
            case 1:
                steps = getResources().getIntArray(R.array.def_data_usage_steps);
                maxSteps = getResources().getIntArray(R.array.def_data_usage_max_steps);
                currentLimit = AppPreferences.getDataUsageLimit(getContext(), limitType);
                break;
            case 2:
                steps[0] = getResources().getInteger(R.integer.def_disconnect_time_steps);
                maxSteps[0] = getResources().getInteger(R.integer.def_disconnect_time_max_steps);
                currentLimit = AppPreferences.getDisconnectTime(getContext());
                break;
            case 3:
                steps[0] = getResources().getInteger(R.integer.def_disconnect_battery_steps);
                maxSteps[0] = getResources().getInteger(R.integer.def_disconnect_battery_max_steps);
                currentLimit = AppPreferences.getDisconnectBattery(getContext());
                break;
        }

        final View seekBarBlock = view.findViewById(R.id.seekbar_block);
        final View manualEditBlock = view.findViewById(R.id.manual_edit_block);
        manualLimitInput = (TextView) view.findViewById(R.id.manual_limit);
        manualLimitInput.setTextAppearance(getContext(), AppPreferences.isAppDarkTheme(getContext()) ?
                R.style.AppTheme_TextMedium_Negative : R.style.AppTheme_TextMedium);
        final TextView magnitudeView = (TextView) view.findViewById(R.id.manual_limit_magnitude);
        magnitudeView.setTextAppearance(getContext(), AppPreferences.isAppDarkTheme(getContext()) ?
                R.style.AppTheme_TextMedium_Negative : R.style.AppTheme_TextMedium);

        ImageView editToggle = (ImageView) view.findViewById(R.id.edit);
        editToggle.setColorFilter(ContextCompat.getColor(getContext(),
                AppPreferences.isAppDarkTheme(getContext()) ? R.color.white : R.color.grey_500));
        editToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seekBarBlock.setVisibility(View.GONE);
                manualEditBlock.setVisibility(View.VISIBLE);
                if (limitMode == 1) {
                    // Shows whole megabytes, truncating: 1,572,864 bytes shows as 1. Input is
                    // capped at 8 characters.
                    manualLimitInput.setText(String.valueOf(currentLimit / (1024 * 1024)));
                    manualLimitInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    magnitudeView.setText(R.string.mb);
                } else {
                    // Converts milliseconds to whole minutes: 5,400,000 ms shows as 90. Input is
                    // capped at 5 characters. Mode 3 hides the edit icon, so this branch serves
                    // only modes 0 and 2.
                    manualLimitInput.setText(String.valueOf((currentLimit / 60) / 1000));
                    manualLimitInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                    magnitudeView.setText(R.string.minutes_long);
                }
                manualLimitInput.setSelectAllOnFocus(true);
                manualLimitInput.requestFocus();

                InputMethodManager manager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Requests the soft keyboard for the field that just took focus, so typing can
                // start at once.
                manager.showSoftInput(manualLimitInput, InputMethodManager.SHOW_IMPLICIT);

                manualEditing = true;
            }
        });

        limitLabel = (TextView) view.findViewById(R.id.limit_txt);
        limitLabel.setTextAppearance(getContext(), AppPreferences.isAppDarkTheme(getContext()) ?
                R.style.AppTheme_TextMedium_Negative : R.style.AppTheme_TextMedium);

        limitSeekBar = (DiscreteSeekBar) view.findViewById(R.id.limit);
        limitSeekBar.setMax(maxSteps[limitType]);
        limitSeekBar.setIndicatorPopupEnabled(false);
        int pink = ContextCompat.getColor(getContext(), R.color.pink_A200);
        limitSeekBar.setThumbColor(pink, pink);
        limitSeekBar.setScrubberColor(pink);
        // Progress is the current value divided by the step, truncated. With a step of 300,000 ms,
        // a limit of 1,800,000 ms gives progress 6.
        limitSeekBar.setProgress((int) (currentLimit / steps[limitType]));

        if (limitMode == 0) {
            limitLabel.setText(AndroidHelper.formatDurationShort(getContext(), currentLimit));
        } else if (limitMode == 1) {
            limitLabel.setText(getString(R.string.welcome_format_mb,
                    String.valueOf(currentLimit / (1024 * 1024))));
        } else if (limitMode == 3) {
            // Zero shows "off". The edit icon is hidden, so the battery level can be set only with
            // the seek bar.
            limitLabel.setText(currentLimit == 0 ? getString(R.string.off) :
                    getString(R.string.welcome_format_percentage,
                            String.valueOf(currentLimit)));
            editToggle.setVisibility(View.GONE);
        } else {
            // Disconnect time also shows zero as "off".
            limitLabel.setText(currentLimit == 0 ? getString(R.string.off)
                    : AndroidHelper.formatDurationShort(getContext(), currentLimit));
        }

        limitSeekBar.setOnProgressChangeListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        return new AlertDialog.Builder(getContext(), AppPreferences.isAppDarkTheme(getContext()) ?
                R.style.AppThemeDark_AlertDialog :
                R.style.AppTheme_AlertDialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (manualEditing) {
                            saveManualLimit();
                        } else {
                            saveSeekBarLimit();
                        }

                        if (getParentFragment() != null) {
                            getParentFragment().onActivityResult(0, Activity.RESULT_OK, null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(title)
                .setCancelable(false)
                .setView(buildView(LayoutInflater.from(getContext()), container))
                .create();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        // fromUser is false for the programmatic setProgress in buildView, so only drags on this
        // bar update currentLimit and the label. The activity check skips updates after detach.
        if (getActivity() != null && fromUser && seekBar.equals(limitSeekBar)) {
            // The cast to long comes before the multiply, so large products do not overflow int:
            // 4,096 steps of 1,048,576 bytes already exceeds Integer.MAX_VALUE.
            currentLimit = (long) value * steps[limitType];
            if (limitMode == 0) {
                limitLabel.setText(AndroidHelper.formatDurationShort(
                        getContext(), currentLimit));
            } else if (limitMode == 1) {
                limitLabel.setText(getString(R.string.welcome_format_mb,
                        String.valueOf(currentLimit / (1024 * 1024))));
            } else if (limitMode == 3) {
                // Shows the raw progress as the percentage, matching what saveSeekBarLimit stores
                // for this mode.
                limitLabel.setText(value == 0 ? getString(R.string.off) :
                        getString(R.string.welcome_format_percentage,
                                String.valueOf(value)));
            } else {
                limitLabel.setText(currentLimit == 0 ? getString(R.string.off) :
                        AndroidHelper.formatDurationShort(getContext(), currentLimit));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }

    /**
     * Empty or non-numeric text returns without saving, yet the OK handler still notifies the
     * parent. Mode 3 is never saved here, because its edit icon is hidden.
     */
    private void saveManualLimit() {
        long value;
        try {
            value = Long.parseLong(
                    manualLimitInput.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }

        if (limitMode == 0) {
            // Typed minutes to milliseconds: 90 becomes 5,400,000.
            AppPreferences.setTimerLimit(getContext(), limitType, value * 60 * 1000);
        } else if (limitMode == 1) {
            // Typed megabytes to bytes: 2 becomes 2,097,152.
            AppPreferences.setDataUsageLimit(getContext(), limitType, value * (1024 * 1024));
        } else if (limitMode != 3) {
            AppPreferences.setDisconnectTime(getContext(), value * 60 * 1000);
        }
    }

    /**
     * Multiplies progress by the step for every mode except battery. Battery stores the progress
     * itself, which is the value its label shows.
     */
    private void saveSeekBarLimit() {
        long value = limitSeekBar.getProgress();
        long limit = value * steps[limitType];

        if (limitMode == 0) {
            AppPreferences.setTimerLimit(getContext(), limitType, limit);
        } else if (limitMode == 1) {
            AppPreferences.setDataUsageLimit(getContext(), limitType, limit);
        } else if (limitMode == 3) {
            AppPreferences.setDisconnectBattery(getContext(), (int) value);
        } else {
            AppPreferences.setDisconnectTime(getContext(), limit);
        }
    }
}
