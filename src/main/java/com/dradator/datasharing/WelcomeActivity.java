/*
 * Runs a seven-slide first-run walkthrough on AppIntro2: an intro slide, three limit slides for
 * types 0, 1 and 2, a disconnect slide, a notification slide and a closing slide. Each settings
 * slide reads its starting values from AppPreferences in onCreateView and writes every user change
 * straight back, so nothing is saved in bulk at the end. In onActivityCreated each settings slide
 * asks the activity's isSetupPending; false leaves the blocked-features notice visible and
 * disables the controls, while true hides the notice. The activity owns one BillingManager,
 * created lazily under a lock and disposed in onDestroy. Done clears the first-run flag and opens
 * MainActivity, while skip only closes the walkthrough.
 */
package com.dradator.datasharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.util.AndroidHelper;
import com.github.paolorotolo.appintro.AppIntro2;
import com.hrules.horizontalnumberpicker.HorizontalNumberPicker;
import com.hrules.horizontalnumberpicker.HorizontalNumberPickerListener;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class WelcomeActivity extends AppIntro2 {

    /**
     * Shared with the slides through isSetupPending; whichever of onCreate or isSetupPending runs
     * first creates it, and onDestroy disposes it.
     */
    private BillingManager sharingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same lock as isSetupPending, so the null check and the creation happen together
        // and queryPurchases runs once for the one instance.
        synchronized (this) {
            if (sharingHelper == null) {
                sharingHelper = new BillingManager(this);
                sharingHelper.queryPurchases();
            }
        }

        addSlide(WelcomeIntroFragment.newInstance());
        // The int is the limit type; it indexes the per-type resource arrays and the per-type
        // preferences, so only 0, 1 and 2 are valid.
        addSlide(WelcomeLimitsFragment.newInstance(0));
        addSlide(WelcomeLimitsFragment.newInstance(1));
        addSlide(WelcomeLimitsFragment.newInstance(2));
        addSlide(WelcomeDisconnectFragment.newInstance());
        addSlide(WelcomeNotificationFragment.newInstance());
        addSlide(WelcomeDoneFragment.newInstance());

        // getExtras is null when the launching intent carries no extras; the skip button then
        // stays hidden, as it does when "skip_button" is absent or false.
        Bundle args = getIntent().getExtras();
        showSkipButton(args != null && args.getBoolean("skip_button"));
        // With seven slides, keeping six off-screen pages lets each slide's view and listeners
        // survive paging instead of being rebuilt.
        setOffScreenPageLimit(6);
        setProgressButtonEnabled(true);
        setProgressIndicator();
        setIndicatorColor(ContextCompat.getColor(this, R.color.pink_A200),
                ContextCompat.getColor(this, R.color.pink_A100));
        setDepthAnimation();
        setVibrate(false);
        setScrollDurationFactor(2);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is disposed only if it was created.
        if (sharingHelper != null) {
            sharingHelper.dispose();
        }
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // The first-run flag is cleared before MainActivity starts, and finish drops the
        // walkthrough from the back stack.
        AppPreferences.setFirstRun(this, false);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, MainActivity.class));
        startActivity(intent);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Unlike done, skip leaves the first-run flag unchanged and starts no other screen.
        finish();
    }

    /**
     * Gives true only when the manager is not destroyed and its checkLicense call succeeds; each
     * settings slide uses the result to unlock or lock its controls.
     */
    private boolean isSetupPending() {
        synchronized (this) {
            if (sharingHelper == null) {
                sharingHelper = new BillingManager(this);
                sharingHelper.queryPurchases();
            }
        }
        return !sharingHelper.isDestroyed() && sharingHelper.checkLicense();
    }

    /**
     * Welcome fragments
     */

    public static class WelcomeIntroFragment extends Fragment {
        public static Fragment newInstance() {
            return new WelcomeIntroFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.welcome_fragment_1, container, false);
        }
    }

    public static class WelcomeDoneFragment extends Fragment {
        public static Fragment newInstance() {
            return new WelcomeDoneFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.welcome_fragment_5, container, false);
        }
    }

    public static class WelcomeLimitsFragment
            extends Fragment
            implements CompoundButton.OnCheckedChangeListener,
                    HorizontalNumberPickerListener,
                    DiscreteSeekBar.OnProgressChangeListener {

        /**
         * All four arrays are indexed by type; a step size converts between a stored value and
         * seek bar progress, and a max-step entry bounds the bar.
         */
        private int[] timerStepSizes;
        private int[] timerMaxSteps;
        private int[] dataStepSizes;
        private int[] dataMaxSteps;

        /**
         * Read in onCreate, which runs before onCreateView indexes the resource arrays with it;
         * the fallback of -1 applies only when the argument is missing.
         */
        private int type;
        private View blockedFeaturesView;
        private SwitchCompat timeLimitToggle;
        private TextView timeLimitText;
        private DiscreteSeekBar timeLimitBar;
        private SwitchCompat dataLimitToggle;
        private TextView dataLimitText;
        private DiscreteSeekBar dataLimitBar;

        public static Fragment newInstance(int type) {
            WelcomeLimitsFragment welcomeLimitsFragment = new WelcomeLimitsFragment();
            Bundle args = new Bundle();
            args.putInt("type", type);
            welcomeLimitsFragment.setArguments(args);
            // Retaining the instance keeps type and the view fields across configuration changes
            // instead of creating a new fragment.
            welcomeLimitsFragment.setRetainInstance(true);
            return welcomeLimitsFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            type = getArguments().getInt("type", -1);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = container.getContext();
            Resources resources = container.getResources();
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.welcome_fragment_2, container, false);

            timerStepSizes = resources.getIntArray(R.array.def_timer_steps);
            timerMaxSteps = resources.getIntArray(R.array.def_timer_max_steps);
            dataStepSizes = resources.getIntArray(R.array.def_data_usage_steps);
            dataMaxSteps = resources.getIntArray(R.array.def_data_usage_max_steps);

            blockedFeaturesView = root.findViewById(R.id.blocked_features);
            TextView title = (TextView) root.findViewById(R.id.welcome_limits_title);
            // The slide title is picked from a string array by type, so that array needs an entry
            // for each type used.
            title.setText(resources.getStringArray(R.array.welcome_limits_titles)[type]);
            timeLimitToggle = (SwitchCompat) root.findViewById(R.id.welcome_time_limit_toggle);
            timeLimitText = (TextView) root.findViewById(R.id.welcome_time_limit_txt);
            timeLimitBar = (DiscreteSeekBar) root.findViewById(R.id.welcome_time_limit);
            dataLimitToggle = (SwitchCompat) root.findViewById(R.id.welcome_data_usage_limit_toggle);
            dataLimitText = (TextView) root.findViewById(R.id.welcome_data_usage_limit_txt);
            dataLimitBar = (DiscreteSeekBar) root.findViewById(R.id.welcome_data_usage_limit);

            // Toggles are set here before any change listener is attached, because listeners are
            // added only in onActivityCreated, so this setChecked writes nothing back.
            timeLimitToggle.setChecked(AppPreferences.isTimerLimitEnabled(context, type));
            dataLimitToggle.setChecked(AppPreferences.isDataUsageLimitEnabled(context, type));

            // The cycle-boundary picker appears only on the type 2 slide; the other slides hide
            // the whole block, and their picker never gets a listener.
            if (type != 2) {
                View cycleBoundaryBlock = root.findViewById(R.id.welcome_cycle_boundary_block);
                cycleBoundaryBlock.setVisibility(View.GONE);
            } else {
                HorizontalNumberPicker cycleBoundaryPicker = (HorizontalNumberPicker) root.findViewById(R.id.welcome_cycle_boundary);
                configurePicker(cycleBoundaryPicker);
                cycleBoundaryPicker.setValue(AppPreferences.getCycleBoundary(context));
                cycleBoundaryPicker.setListener(this);
            }

            // Bar progress counts steps, not raw units: a bar with max 10 and step size 5 covers
            // stored values 0 to 50.
            timeLimitBar.setMax(timerMaxSteps[type]);
            timeLimitBar.setIndicatorPopupEnabled(false);
            dataLimitBar.setMax(dataMaxSteps[type]);
            dataLimitBar.setIndicatorPopupEnabled(false);
            // styleSeekBar also enables or disables the bar, so a switched-off limit cannot be
            // dragged.
            styleSeekBar(timeLimitBar, timeLimitToggle.isChecked());
            styleSeekBar(dataLimitBar, dataLimitToggle.isChecked());

            long timerLimit = AppPreferences.getTimerLimit(context, type);
            // Integer division rounds down to whole steps: with step size 5, a stored 23 gives
            // progress 4.
            timeLimitBar.setProgress((int) (timerLimit / timerStepSizes[type]));
            long dataLimit = AppPreferences.getDataUsageLimit(context, type);
            dataLimitBar.setProgress((int) (dataLimit / dataStepSizes[type]));
            timeLimitText.setText(AndroidHelper.formatDurationShort(context, timerLimit));
            // The data limit is shown in whole mebibytes, dividing by 1048576 and dropping the
            // rest: 5767168 bytes shows as "5".
            dataLimitText.setText(context.getString(R.string.welcome_format_mb, String.valueOf(dataLimit / 1048576L)));

            // Listeners come after setProgress, and onProgressChanged also ignores non-user
            // changes, so restoring saved values writes nothing back.
            timeLimitBar.setOnProgressChangeListener(this);
            dataLimitBar.setOnProgressChangeListener(this);
            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // When locked, the toggles are disabled and get no listener, so their state cannot be
            // changed or saved; when unlocked, the notice is hidden and both toggles start writing
            // preferences.
            if (!((WelcomeActivity) getActivity()).isSetupPending()) {
                timeLimitToggle.setEnabled(false);
                dataLimitToggle.setEnabled(false);
            } else {
                blockedFeaturesView.setVisibility(View.GONE);
                timeLimitToggle.setOnCheckedChangeListener(this);
                dataLimitToggle.setOnCheckedChangeListener(this);
            }
        }

        /**
         * Limits the picker to whole values 1 through 31, colors its text and buttons white, and
         * widens both buttons to a fixed size from resources.
         */
        private void configurePicker(HorizontalNumberPicker picker) {
            picker.setMinValue(1);
            picker.setMaxValue(31);
            picker.setStepSize(1);
            int white = ContextCompat.getColor(picker.getContext(), android.R.color.white);
            TextView textValue = picker.getTextValueView();
            TextView buttonMinus = picker.getButtonMinusView();
            TextView buttonPlus = picker.getButtonPlusView();
            textValue.setTextAppearance(getContext(), R.style.AppTheme_TextSecondary);
            textValue.setTextColor(white);
            buttonMinus.setTextAppearance(getContext(), R.style.AppTheme_TextSecondary);
            buttonMinus.setTextColor(white);
            buttonPlus.setTextAppearance(getContext(), R.style.AppTheme_TextSecondary);
            buttonPlus.setTextColor(white);
            int width = (int) picker.getResources().getDimension(R.dimen.number_picker_width);
            buttonMinus.getLayoutParams().width = width;
            buttonPlus.getLayoutParams().width = width;
        }

        /**
         * Enabled bars get a pink thumb and scrubber; disabled ones get a white thumb and the
         * scrubber color, and setEnabled blocks dragging.
         */
        private void styleSeekBar(DiscreteSeekBar seekBar, boolean enabled) {
            int thumbColor = ContextCompat.getColor(getContext(), enabled ? R.color.pink_A200 : android.R.color.white);
            int scrubber = ContextCompat.getColor(seekBar.getContext(), R.color.scrubber);
            int color = enabled ? thumbColor : scrubber;
            seekBar.setThumbColor(thumbColor, thumbColor);
            seekBar.setScrubberColor(color);
            seekBar.setEnabled(enabled);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // One listener serves both toggles; equals picks which preference to write and which
            // bar to restyle.
            if (buttonView.equals(timeLimitToggle)) {
                AppPreferences.setTimerLimitEnabled(buttonView.getContext(), type, isChecked);
                styleSeekBar(timeLimitBar, isChecked);
            } else if (buttonView.equals(dataLimitToggle)) {
                AppPreferences.setDataUsageLimitEnabled(buttonView.getContext(), type, isChecked);
                styleSeekBar(dataLimitBar, isChecked);
            }
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // Programmatic setProgress calls report fromUser false and are skipped, so only drags
            // save values.
            if (!fromUser) {
                return;
            }
            if (seekBar.equals(timeLimitBar)) {
                // Progress is turned back into a stored limit by multiplying by the type's step
                // size: progress 4 with step size 5 saves 20.
                long timeLimit = timerStepSizes[type] * value;
                AppPreferences.setTimerLimit(seekBar.getContext(), type, timeLimit);
                timeLimitText.setText(AndroidHelper.formatDurationShort(getContext(), timeLimit));
            } else if (seekBar.equals(dataLimitBar)) {
                // The cast makes the product 64-bit, so a step of 1048576 times progress 4096
                // gives 4294967296 instead of wrapping past the int range.
                long dataLimit = dataStepSizes[type] * (long) value;
                AppPreferences.setDataUsageLimit(seekBar.getContext(), type, dataLimit);
                // The label uses the same whole-mebibyte rounding as onCreateView.
                dataLimitText.setText(seekBar.getResources().getString(R.string.welcome_format_mb,
                        String.valueOf(dataLimit / 1048576L)));
            }
        }

        /**
         * Empty; only onProgressChanged matters, but the listener interface requires both tracking
         * callbacks.
         */
        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onValueChanged(HorizontalNumberPicker picker, int value) {
            // Saved as is; the picker's 1 to 31 range from configurePicker bounds the value.
            AppPreferences.setCycleBoundary(picker.getContext(), value);
        }
    }

    public static class WelcomeDisconnectFragment
            extends Fragment
            implements DiscreteSeekBar.OnProgressChangeListener {

        /**
         * Step size and step count come from integer resources, shared by every disconnect slide.
         */
        private int stepSize;
        private int maxSteps;
        private View blockedFeaturesView;
        private TextView timeText;
        private DiscreteSeekBar timeSeekBar;

        public static Fragment newInstance() {
            return new WelcomeDisconnectFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = container.getContext();
            Resources resources = container.getResources();
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.welcome_fragment_3, container, false);

            blockedFeaturesView = root.findViewById(R.id.blocked_features);
            stepSize = resources.getInteger(R.integer.def_disconnect_time_steps);
            maxSteps = resources.getInteger(R.integer.def_disconnect_time_max_steps);
            timeText = (TextView) root.findViewById(R.id.welcome_disconnect_time_txt);
            timeSeekBar = (DiscreteSeekBar) root.findViewById(R.id.welcome_disconnect_time);
            // Progress 0 means a disconnect time of 0, which is shown as the off text instead of a
            // duration.
            timeSeekBar.setMin(0);
            timeSeekBar.setMax(maxSteps);
            timeSeekBar.setIndicatorPopupEnabled(false);
            int pink500 = ContextCompat.getColor(context, R.color.pink_A200);
            timeSeekBar.setThumbColor(pink500, pink500);
            timeSeekBar.setScrubberColor(pink500);

            long disconnectTime = AppPreferences.getDisconnectTime(context);
            // Rounds down to whole steps, as on the limit slides.
            timeSeekBar.setProgress((int) (disconnectTime / stepSize));
            timeText.setText(disconnectTime == 0L ?
                    context.getString(R.string.off) :
                    AndroidHelper.formatDurationShort(context, disconnectTime));
            timeSeekBar.setOnProgressChangeListener(this);

            final RadioButton[] stopButtons = {
                    (RadioButton) root.findViewById(R.id.welcome_stop_sharing_0),
                    (RadioButton) root.findViewById(R.id.welcome_stop_sharing_1),
                    (RadioButton) root.findViewById(R.id.welcome_stop_sharing_2)
            };
            // Stored stop types start at -1, button indices at 0
            int stopType = AppPreferences.getLimitsStopType(context);
            // Only stored values -1, 0 and 1 map to a button: -1 checks the first, 1 checks the
            // third.
            stopButtons[stopType + 1].setChecked(true);
            for (RadioButton button : stopButtons) {
                // Each button gets its own listener; calls with isChecked false are ignored, so
                // only the newly checked button writes a value.
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            return;
                        }
                        // Walks the array to find the checked button's index and stores it minus
                        // one: the third button gives index 2 and saves 1.
                        int type = 0;
                        for (RadioButton button : stopButtons) {
                            if (button.equals(buttonView)) {
                                AppPreferences.setLimitsStopType(buttonView.getContext(), type - 1);
                                break;
                            }
                            type++;
                        }
                    }
                });
            }

            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The locked state only greys out and disables the seek bar; the notice stays visible.
            if (!((WelcomeActivity) getActivity()).isSetupPending()) {
                int white = ContextCompat.getColor(getContext(), android.R.color.white);
                int scrubber = ContextCompat.getColor(getContext(), R.color.scrubber);
                timeSeekBar.setThumbColor(white, white);
                timeSeekBar.setScrubberColor(scrubber);
                timeSeekBar.setEnabled(false);
            } else {
                blockedFeaturesView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // Skips programmatic changes and any bar other than this slide's one.
            if (!fromUser || !seekBar.equals(timeSeekBar)) {
                return;
            }
            // Progress times step size gives the saved time: progress 3 with step size 5 saves 15,
            // and progress 0 saves 0, shown as off.
            long disconnectTime = value * stepSize;
            AppPreferences.setDisconnectTime(seekBar.getContext(), disconnectTime);
            timeText.setText(disconnectTime == 0L ?
                    seekBar.getResources().getString(R.string.off) :
                    AndroidHelper.formatDurationShort(seekBar.getContext(), disconnectTime));
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        }
    }

    public static class WelcomeNotificationFragment
            extends Fragment
            implements CompoundButton.OnCheckedChangeListener {

        private View blockedFeaturesView;
        private SwitchCompat limitsToggle;
        private SwitchCompat disconnectToggle;
        private SwitchCompat vibrateToggle;

        public static Fragment newInstance() {
            return new WelcomeNotificationFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = container.getContext();
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.welcome_fragment_4, container, false);

            blockedFeaturesView = root.findViewById(R.id.blocked_features);
            limitsToggle = (SwitchCompat) root.findViewById(R.id.welcome_notification_limits);
            disconnectToggle = (SwitchCompat) root.findViewById(R.id.welcome_notification_disconnect);
            vibrateToggle = (SwitchCompat) root.findViewById(R.id.welcome_notification_vibrate);

            // Each toggle is set before its listener is attached, so loading saved values triggers
            // no write.
            limitsToggle.setChecked(AppPreferences.isNotifyLimitExceeded(context));
            limitsToggle.setOnCheckedChangeListener(this);
            disconnectToggle.setChecked(AppPreferences.isNotifyDisconnect(context));
            disconnectToggle.setOnCheckedChangeListener(this);
            vibrateToggle.setChecked(AppPreferences.isVibrate(context));
            vibrateToggle.setOnCheckedChangeListener(this);

            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Listeners are already attached here, so the locked state relies on disabling all
            // three toggles rather than leaving listeners off.
            if (!((WelcomeActivity) getActivity()).isSetupPending()) {
                limitsToggle.setEnabled(false);
                disconnectToggle.setEnabled(false);
                vibrateToggle.setEnabled(false);
            } else {
                blockedFeaturesView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each toggle maps to its own preference, matched by equals against the stored view
            // fields.
            if (buttonView.equals(limitsToggle)) {
                AppPreferences.setNotifyLimitExceeded(buttonView.getContext(), isChecked);
            } else if (buttonView.equals(disconnectToggle)) {
                AppPreferences.setNotifyDisconnect(buttonView.getContext(), isChecked);
            } else if (buttonView.equals(vibrateToggle)) {
                AppPreferences.setVibrate(buttonView.getContext(), isChecked);
            }
        }
    }
}
