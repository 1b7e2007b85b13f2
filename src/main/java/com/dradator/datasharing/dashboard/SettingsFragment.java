/*
 * Builds the settings screen of the tethering app from an XML preference resource, applies the
 * light or dark theme, and inserts a custom toolbar above the list. Paid options are enabled or
 * shown as blocked depending on the billing manager's license check. That check is repeated on
 * resume and whenever the purchase status changes. A bound tether service tells whether any
 * tethering is active, and while it is, the data category and the clear, backup and restore
 * actions do nothing. Shared preference changes are handled only between onResume and onPause,
 * where they refresh summaries. Storage permission requests carry code 1 for backup and 2 for
 * restore, and the chosen action finishes in onRequestPermissionsResult.
 */
package com.dradator.datasharing.dashboard;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.DataSharingApplication;
import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.R;
import com.dradator.datasharing.WelcomeActivity;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.providers.InterfaceStats;
import com.dradator.datasharing.providers.RealtimeStats;
import com.dradator.datasharing.providers.TetherStatsDbHelper;
import com.dradator.datasharing.tether.TetherManager;
import com.dradator.datasharing.tether.TetherService;
import com.dradator.datasharing.tether.TetherServiceApi;
import com.dradator.datasharing.tether.TetherStatus;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.WidgetUpdater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hrules.horizontalnumberpicker.HorizontalNumberPicker;

import java.util.Arrays;

/**
 * Serves as its own listener for shared preference changes, permission results, clicks on the data
 * and backup preferences, and purchase status updates.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback,
        Preference.OnPreferenceClickListener,
        BillingManager.PurchaseListener, Titled {
    private static final String LOG_TAG = "SettingsFragment";

    /**
     * Both permissions are requested together by ensureStoragePermission, but
     * onRequestPermissionsResult reads only the grant result of the first entry.
     */
    public static String[] storagePermissions = new String[]{
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Assigned in onActivityCreated, so code that sends hits through it must run after that;
     * onDestroy clears its screen name.
     */
    private Tracker tracker;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; isTetherActive treats
     * null as "not active".
     */
    private TetherServiceApi tetherService;
    /**
     * Holds the return value of bindService, so onDestroy unbinds only a connection that was
     * really made.
     */
    private boolean serviceBound;
    /**
     * Taken from the hosting MainActivity and may be null; while it is null, every licensed option
     * stays disabled.
     */
    private BillingManager sharingManager;

    /**
     * Root view returned by the superclass; onActivityCreated inserts the toolbar layout into it
     * at index 0.
     */
    private ViewGroup contentView;
    private Preference limitStopPref;
    private Preference limitStopDayCyclePref;
    private Preference disconnectTimePref;
    private Preference disconnectBatteryPref;
    private MultiSelectListPreference bootInterfacesPref;
    private Preference cycleBoundaryPref;
    private Preference notifyLimitPref;
    private Preference notifyDisconnectPref;
    private Preference notifyConnectedPref;
    /**
     * Disabled while any tethering is active, so its stats and backup actions can't be used during
     * a session.
     */
    private PreferenceCategory dataCategory;

    private final
    ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // isTetherActive reports false until this assignment, so the category state is
                    // refreshed as soon as the service becomes reachable.
                    tetherService =
                            TetherServiceApi.Stub.asInterface(service);

                    updateCategoryState();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // After this, isTetherActive reports inactive, but the category keeps its
                    // state until the next onResume or reconnect.
                    tetherService = null;
                }
            };

    /**
     * Also used as the analytics screen name in onActivityCreated.
     */
    @Override public String getTitle() {
        return "SettingsFragment";
    }

    @Override public void onDestroy() {
        super.onDestroy();
        //unbind tether service
        if (serviceBound) {
            // Unbinding a connection that was never bound throws IllegalArgumentException, which
            // is why the bound flag guards this call.
            getContext().unbindService(serviceConnection);
        }
        //unregister purchase listener
        if (sharingManager != null) {
            sharingManager.removePurchaseListener(this);
        }
        if (tracker != null) {
            // Clears the screen name so later hits sent through the shared tracker are not tagged
            // with this screen.
            tracker.setScreenName(null);
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it isn't running, and BIND_ABOVE_CLIENT ranks it
     * above this client in importance; nothing is bound when the fragment is detached.
     */
    private void bindTetherService() {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), TetherService.class);
            serviceBound = getContext().bindService(intent,
                                                    serviceConnection,
                                                    Context.BIND_AUTO_CREATE |
                                                    Context.BIND_ABOVE_CLIENT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the wizard item is handled here; it opens the welcome flow with the skip_button
        // extra, and every item still reaches the superclass.
        switch (item.getItemId()) {
            case R.id.mn_others_wizard:
                Intent intent = new Intent(getContext(), WelcomeActivity.class);
                intent.putExtra("skip_button", true);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The category is enabled exactly when isTetherActive returns false, and that includes the
     * case where the service is not yet bound.
     */
    private void updateCategoryState() {
        if (dataCategory != null) {
            dataCategory.setEnabled(!isTetherActive());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cloned inflater carries a theme wrapper, so the preference views are inflated with
        // the dark or light settings style chosen from the stored preference.
        Context context = inflater.getContext();

        // Apply the theme
        int appTheme = AppPreferences.isAppDarkTheme(context) ?
                       R.style.AppThemeDark_Settings : R.style.AppTheme_Settings;
        inflater =
                inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), appTheme));

        contentView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order here matters: the billing manager must be fetched before updateEnabledState
        // runs at the end, and the casts require a MainActivity host and a DataSharingApplication.
        super.onActivityCreated(savedInstanceState);

        // Register a listener to be notified of a purchase update.
        sharingManager = ((MainActivity) getContext()).getBillingManager();
        if (sharingManager != null) {
            sharingManager.addPurchaseListener(this);
        }

        //get Analytics tracker
        DataSharingApplication application =
                (DataSharingApplication) getActivity().getApplication();
        tracker = application.getPrimaryTracker();
        tracker.setScreenName(getTitle());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        //bind Tethering service
        bindTetherService();

        // If no root view was created, the toolbar and options menu are skipped, but the
        // preferences are still set up.
        if (contentView != null) {
            //inflate and add a custom Toolbar
            LayoutInflater toolbarInflater = LayoutInflater.from(getContext());
            // The layout is inflated without a parent and then added in full at index 0, so the
            // toolbar sits above the preference list.
            View toolbarLayout = toolbarInflater.inflate(R.layout.fragment_settings,
                                                         null,
                                                         false);
            Toolbar toolbarView = (Toolbar) toolbarLayout.findViewById(R.id.toolbar);

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbarView);

            //show Options menu
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
                actionBar.setTitle(R.string.menu_settings_title);

                // The options menu is requested only when an action bar exists, so menu_settings
                // is inflated only in that case.
                setHasOptionsMenu(true);
            }

            contentView.addView(toolbarLayout, 0);
        }

        // Setup preferences.
        disconnectTimePref = findPreference("pref_disconnect_time");
        updateDisconnectTimeSummary(getContext());
        disconnectTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Holds the most recently shown dialog; the fragment manager is captured once, when
            // the listener is created.
            DialogFragment dialog;
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public boolean onPreferenceClick(Preference preference) {
                dialog = LimitDialogFragment.newInstance(
                        getContext().getString(R.string.preferences_inactive), 0, 2);
                dialog.show(fragmentManager, "limits");

                return true;
            }
        });

        // Follows the same pattern as the disconnect-time entry, and its summary is refreshed
        // through the pref_disconnect_battery key.
        disconnectBatteryPref = findPreference("pref_disconnect_battery");
        updateBatterySummary(getContext());
        disconnectBatteryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            DialogFragment dialog;
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public boolean onPreferenceClick(Preference preference) {
                dialog = LimitDialogFragment.newInstance(
                        getContext().getString(R.string.preferences_battery), 0, 3);
                dialog.show(fragmentManager, "limits");

                return true;
            }
        });

        bootInterfacesPref =
                (MultiSelectListPreference) findPreference("pref_boot_interfaces");
        updateBootInterfacesSummary(getContext());

        cycleBoundaryPref = findPreference("pref_cycle_boundary");
        // The summary is just the stored cycle start day as a number, for example "15".
        cycleBoundaryPref.setSummary(Integer.toString(AppPreferences.getCycleBoundary(getContext())));
        cycleBoundaryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showCycleBoundaryDialog(getContext());

                return true;
            }
        });

        // Restarts MainActivity with CLEAR_TOP and the fragment extra set to 2, so the activity is
        // rebuilt and the new theme takes effect.
        findPreference("app_dark_theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Restart the MainActivity to apply the selected theme.
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fragment", 2);
                startActivity(intent);

                return true;
            }
        });

        // Redraws every widget with the current tether status, toggle state and last stats, so a
        // theme change shows at once.
        findPreference("widget_dark_theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //re-apply Widget theme
                WidgetUpdater.updateWidgets(getContext(),
                                            TetherManager.getCurrentStatus(getContext()),
                                            AppPreferences.getLastToggleStatus(getContext()),
                                            AppPreferences.getLastWidgetStats(getContext()));

                return true;
            }
        });

        dataCategory = (PreferenceCategory) findPreference("category_data");
        // These three keys go to this fragment's onPreferenceClick instead of an anonymous
        // listener.
        findPreference("data_clear_stats").setOnPreferenceClickListener(this);
        findPreference("backup_create").setOnPreferenceClickListener(this);
        findPreference("backup_restore").setOnPreferenceClickListener(this);

        // These lookups must run before updateEnabledState below, because that method dereferences
        // every one of these fields.
        limitStopPref = findPreference("pref_limits_stop");
        limitStopDayCyclePref = findPreference("pref_limits_stop_day_cycle");
        notifyLimitPref = findPreference("pref_notify_limit_exceeded");
        notifyDisconnectPref =
                findPreference("pref_notify_disconnect");
        notifyConnectedPref =
                findPreference("pref_notify_connected_device");

        updateEnabledState(getContext());
    }

    /**
     * Returns true only if write access to external storage is already granted. Otherwise it
     * requests both storage permissions with the given code and returns false, and the caller's
     * action runs from onRequestPermissionsResult.
     */
    public boolean ensureStoragePermission(int requestId) {
        boolean hasPermission = true;

        //check if this app has write permissions on external storage
        int permissionCheck =
                ContextCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //show permission dialog
            requestPermissions(storagePermissions, requestId);

            hasPermission = false;
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Requires at least two permissions, matching storagePermissions, and switches only on the
        // first one.
        if (permissions.length > 1) {
            switch (permissions[0]) {
                case permission.READ_EXTERNAL_STORAGE:
                case permission.WRITE_EXTERNAL_STORAGE:
                    // Only the first grant result is checked; for example, code 1 with a granted
                    // result runs the backup, and code 2 runs the restore confirmation.
                    if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(LOG_TAG, "Permission granted to " + permissions[0]);

                        //run the requested database operation
                        if (requestCode == 1) {
                            TetherStatsDbHelper.backupDatabase(getActivity());
                        } else if (requestCode == 2) {
                            TetherStatsDbHelper.confirmRestore(getActivity());
                        }

                        //track request
                        tracker.send(new HitBuilders.EventBuilder()
                                          .setCategory("Actions")
                                          .setAction("Database")
                                          .setLabel("Manual_" + (requestCode == 1 ? "Backup" : "Restore"))
                                          .build());
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_preferences);
    }

    /**
     * Retries getting the billing manager in case it was null in onActivityCreated, so a
     * late-ready manager still gets this listener.
     */
    @Override public void onResume() {
        super.onResume();

        //get purchase manager
        if (sharingManager == null) {
            sharingManager = ((MainActivity) getContext()).getBillingManager();
            if (sharingManager != null) {
                sharingManager.addPurchaseListener(this);
            }
        }

        // Set up a listener whenever a key changes.
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // Registered here and removed in onPause, so preference changes are handled only while the
        // fragment is resumed.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Recomputes the license and tethering state on each resume, which also covers changes
        // made while the listener was unregistered.
        updateEnabledState(getContext());
        updateCategoryState();
    }

    @Override public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes.
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * findPreference returns null for keys that aren't on this screen, and applyPreferenceChange
     * ignores those.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                    String key) {
        Log.d(LOG_TAG, key);

        Preference pref = findPreference(key);
        applyPreferenceChange(pref, key);
    }

    /**
     * List preferences are handled by key inside the first branch, so a key checked in the later
     * else-if branches is reached only when its preference is not a ListPreference.
     */
    private void applyPreferenceChange(Preference pref, String prefKey) {
        if (pref != null) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;

                switch (prefKey) {
                    case "pref_limits_stop":
                        //update the preference summary with the current selected option
                        listPref.setSummary(listPref.getEntry());
                        // Changing the stop option re-evaluates the day-cycle option, which is
                        // enabled only when the selected entry is not the first.
                        updateDependentPreference(limitStopPref, limitStopDayCyclePref);
                        break;
                    case "pref_limits_stop_day_cycle":
                    case "pref_data_usage_mode":
                    case "pref_identifier_devices":
                        //update the preference summary with the current selected option
                        listPref.setSummary(listPref.getEntry());
                        break;
                    case "pref_notify_connected_device":
                        //play this sound to notify the user
                        playSound(listPref.getValue());

                        //update the preference summary with the current selected option
                        listPref.setSummary(listPref.getEntry());
                        break;
                }
            } else if (prefKey.equals("pref_disconnect_time")) {
                updateDisconnectTimeSummary(getContext());
            } else if (prefKey.equals("pref_disconnect_battery")) {
                updateBatterySummary(getContext());
            } else if (prefKey.equals("pref_boot_interfaces")) {
                updateBootInterfacesSummary(getContext());
            } else if (prefKey.equals("pref_notify_limit_exceeded") ||
                       prefKey.equals("pref_notify_disconnect")) {
                //enable Vibrate preference according to given conditions
                updateVibrateSwitch();
            }
        }
    }

    /**
     * Failures are only logged. A null or empty ringtone URI skips playback, and a null player
     * from MediaPlayer.create is ignored.
     */
    private void playSound(String source) {
        try {
            //get the selected notification sound
            Uri ringtoneUri = AndroidHelper.getRingtoneUri(getContext(), source);
            if (ringtoneUri != null && !ringtoneUri.equals(Uri.EMPTY)) {
                MediaPlayer player = MediaPlayer.create(getContext(), ringtoneUri);
                if (player != null) {
                    // The player is released once the sound has played.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Releasing in the completion callback frees the native player,
                            // because no reference to it is kept anywhere else.
                            mediaPlayer.release();
                        }
                    });
                    player.start();
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot play sound: " + source, e);
        }
    }

    /**
     * A stored value of 0 shows "never"; any other value is formatted as duration words inside the
     * inactive-minutes string.
     */
    private void updateDisconnectTimeSummary(Context context) {
        String minutes = AndroidHelper.formatDurationWords(context,
                                                           AppPreferences.getDisconnectTime(context));
        disconnectTimePref.setSummary(AppPreferences.getDisconnectTime(context) == 0 ?
                                           context.getString(R.string.never) :
                                           context.getString(R.string.preferences_inactive_minutes, minutes));
    }

    private void updateBatterySummary(Context context) {
        //get the current percent value
        int batteryPercent = AppPreferences.getDisconnectBattery(context);
        // For example, 0 shows "never", while 20 is put into the battery percentage string.
        disconnectBatteryPref.setSummary(batteryPercent == 0 ?
                                           context.getString(R.string.never) :
                                           context.getString(R.string.preferences_battery_percentage, batteryPercent));
    }

    private void updateBootInterfacesSummary(Context context) {
        //get the interfaces to be turned on at boot (bit flags: 1 USB, 2 Wi-Fi AP, 4 Bluetooth)
        int prefValue = AppPreferences.getBootInterfaces(context);
        boolean usbChecked = (prefValue & 1) == 1;
        boolean wifiChecked = (prefValue & 2) == 2;
        boolean bluetoothChecked = (prefValue & 4) == 4;
        // Bits above 4 are ignored, so a value of 8 shows "none"; a value of 5 gives the USB and
        // Bluetooth labels.
        boolean isValueSet = usbChecked || wifiChecked || bluetoothChecked;

        if (!isValueSet) {
            bootInterfacesPref.setSummary(context.getString(R.string.none));
        } else {
            StringBuilder summary = new StringBuilder();
            if (usbChecked) {
                summary.append(context.getString(R.string.menu_tether_usb)).append(",");
            }
            if (wifiChecked) {
                summary.append(context.getString(R.string.menu_tether_wifiap)).append(",");
            }
            if (bluetoothChecked) {
                summary.append(context.getString(R.string.menu_tether_bt)).append(",");
            }

            // At least one label plus a comma was appended in this branch, so removing the last
            // character only drops the trailing comma, for example "USB,Bluetooth".
            bootInterfacesPref.setSummary(summary.substring(0, summary.length() - 1));
        }
    }

    /**
     * The dialog view is inflated without a parent because AlertDialog attaches it, and that is
     * the lint warning being suppressed.
     */
    @SuppressLint("InflateParams")
    private void showCycleBoundaryDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.cycle_boundary_dialog, null);

        //initialize number picker
        final HorizontalNumberPicker boundaryPicker =
                (HorizontalNumberPicker) dialogView.findViewById(R.id.cycle_boundary_num);
        styleNumberPicker(boundaryPicker);
        // Limits the choice to days 1 through 31 in steps of one.
        boundaryPicker.setMinValue(1);
        boundaryPicker.setMaxValue(31);
        boundaryPicker.setStepSize(1);
        boundaryPicker.getTextValueView().setTextSize(16);
        boundaryPicker.setValue(AppPreferences.getCycleBoundary(context));

        //create custom theme alert dialog
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context, AppPreferences.isAppDarkTheme(context) ?
                        R.style.AppThemeDark_AlertDialog : R.style.AppTheme_AlertDialog);
        builder.setTitle(R.string.welcome_cycle_start_title);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //set the cycle start day value and summary
                AppPreferences.setCycleBoundary(getContext(), boundaryPicker.getValue());
                cycleBoundaryPref.setSummary(Integer.toString(boundaryPicker.getValue()));
            }
        });
        builder.show();
    }

    /**
     * Applies style to number picker widget according to current theme.
     *
     * @param picker Widget to style.
     */
    private void styleNumberPicker(HorizontalNumberPicker picker) {
        int textStyle =
                AppPreferences.isAppDarkTheme(getContext()) ?
                R.style.AppTheme_TextSecondary_Negative :
                R.style.AppTheme_TextSecondary;

        picker.getTextValueView().setTextAppearance(getContext(), textStyle);
        picker.getButtonMinusView().setTextAppearance(getContext(), textStyle);
        picker.getButtonPlusView().setTextAppearance(getContext(), textStyle);
    }

    private void updateVibrateSwitch() {
        //enable the Vibrate option only if limit or disconnect notifications are enabled
        SwitchPreferenceCompat vibrateSwitch =
                (SwitchPreferenceCompat) findPreference("pref_vibrate");
        // A notification counts only if its preference is enabled, which means licensed, and is
        // also switched on.
        boolean notifyLimit =
                notifyLimitPref.isEnabled() &&
                AppPreferences.isNotifyLimitExceeded(getContext());
        boolean notifyDisconnect =
                notifyDisconnectPref.isEnabled() &&
                AppPreferences.isNotifyDisconnect(getContext());

        if (notifyLimit || notifyDisconnect) {
            vibrateSwitch.setEnabled(true);
        } else {
            // The switch is unchecked before it is disabled, so the stored vibrate value becomes
            // false whenever neither notification counts.
            vibrateSwitch.setChecked(false);
            vibrateSwitch.setEnabled(false);
        }
    }

    /**
     * Called by the billing manager when the purchase status changes, so a new license enables the
     * paid options without a restart.
     */
    @Override public void onStatusChanged() {
        //update enabled state after successful purchase
        updateEnabledState(getContext());
    }

    private void updateEnabledState(Context context) {
        // The options are enabled only when a billing manager exists and its license check passes.
        boolean isEnabled = sharingManager != null && sharingManager.checkLicense();

        limitStopPref.setEnabled(isEnabled);
        limitStopDayCyclePref.setEnabled(isEnabled);
        disconnectTimePref.setEnabled(isEnabled);
        disconnectBatteryPref.setEnabled(isEnabled);
        bootInterfacesPref.setEnabled(isEnabled);
        notifyLimitPref.setEnabled(isEnabled);
        notifyDisconnectPref.setEnabled(isEnabled);
        notifyConnectedPref.setEnabled(isEnabled);

        if (isEnabled) {
            //update summary for purchased features
            int optionInt = AppPreferences.getLimitsStopType(context);
            String[] optionsEntries = context.getResources().getStringArray(R.array.preferences_disconnect_entries);
            // The stored stop type is offset by one into the entries array, so a stored 0 shows
            // the second entry.
            String optionSummary = optionsEntries[1 + optionInt];
            limitStopPref.setSummary(optionSummary);

            //update day cycle option
            optionInt = AppPreferences.getLimitsStopDayCycleType(context);
            optionsEntries = context.getResources().getStringArray(R.array.preferences_disconnect_day_cycle_entries);
            // Unlike the stop type, the day-cycle type indexes its entries array directly.
            optionSummary = optionsEntries[optionInt];
            limitStopDayCyclePref.setSummary(optionSummary);

            updateDisconnectTimeSummary(context);
            updateBatterySummary(context);
            updateBootInterfacesSummary(context);

            //update limit notifications summary
            notifyLimitPref.setSummary(R.string.preferences_notify_limit_exceeded_desc);
            notifyDisconnectPref.setSummary(R.string.preferences_notify_disconnected_desc);

            //update connected devices notification value
            int selectedIndex = Arrays.asList(context.getResources().getStringArray(R.array.preferences_connected_sounds_entry_values))
                                      .indexOf(AppPreferences.getNotifyConnectedDevice(getContext()));
            notifyConnectedPref.setSummary(getResources().getStringArray(R.array.preferences_connected_sounds_entries)[selectedIndex]);

            // The block above enabled the day-cycle option without conditions, so the dependency
            // rule is applied again here.
            updateDependentPreference(limitStopPref, limitStopDayCyclePref);
        } else {
            //display not-purchased message over preferences to disable
            limitStopPref.setSummary(R.string.blocked_feature);
            limitStopDayCyclePref.setSummary(R.string.blocked_feature);
            disconnectTimePref.setSummary(R.string.blocked_feature);
            disconnectBatteryPref.setSummary(R.string.blocked_feature);
            bootInterfacesPref.setSummary(R.string.blocked_feature);
            notifyLimitPref.setSummary(R.string.blocked_feature);
            notifyDisconnectPref.setSummary(R.string.blocked_feature);
            notifyConnectedPref.setSummary(R.string.blocked_feature);
        }

        // Runs after the notify preferences change their enabled state; when unlicensed, both are
        // disabled, so vibrate ends up unchecked and disabled.
        updateVibrateSwitch();
    }

    /**
     * Returns true for the three keys handled here even when tethering blocks the action, and
     * false for any other key.
     */
    @Override public boolean onPreferenceClick(Preference preference) {
        Context context = getContext();

        switch (preference.getKey()) {
            case "data_clear_stats":
                //confirm if user wants to clear "Data Stats" category
                if (!isTetherActive()) {
                    //show confirmation dialog to clear data
                    new AlertDialog.Builder(context)
                            .setMessage(context.getResources()
                                      .getString(R.string.msg_clear_data_stats))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // clearDataStats checks tethering again, because the state can
                                    // change while the dialog is open.
                                    clearDataStats();
                                }
                            })
                            .create().show();
                }
                return true;
            case "backup_create":
                // The && short-circuits, so no permission is requested while tethering is active;
                // if permission is missing, the backup runs later from onRequestPermissionsResult
                // with code 1.
                if (!isTetherActive() && ensureStoragePermission(1)) {
                    //perform the backup
                    TetherStatsDbHelper.backupDatabase(context);

                    //track request
                    tracker.send(new HitBuilders.EventBuilder()
                                      .setCategory("Actions")
                                      .setAction("Database")
                                      .setLabel("Manual_Backup")
                                      .build());
                }
                return true;
            case "backup_restore":
                // Works like the backup case but uses code 2, so a delayed grant runs the restore
                // confirmation.
                if (!isTetherActive() && ensureStoragePermission(2)) {
                    //perform the restore
                    TetherStatsDbHelper.confirmRestore(context);

                    //track request
                    tracker.send(new HitBuilders.EventBuilder()
                                      .setCategory("Actions")
                                      .setAction("Database")
                                      .setLabel("Manual_Restore")
                                      .build());
                }
                return true;
        }

        return false;
    }

    /**
     * The controlling preference must be a ListPreference; selecting its first entry disables the
     * dependent preference, and any other entry enables it.
     */
    private void updateDependentPreference(Preference controllingPref,
                                           Preference dependentPref) {
        ListPreference pref = (ListPreference) controllingPref;
        boolean enable = pref.findIndexOfValue(pref.getValue()) != 0;

        dependentPref.setEnabled(enable);
    }

    /**
     * Stops the tether service before deleting realtime stats, interface stats and events; a
     * failure to stop is ignored, and the deletes still run.
     */
    private void clearDataStats() {
        if (!isTetherActive()) {
            //stop service
            try {
                Intent intent = new Intent(getContext(), TetherService.class);
                getContext().stopService(intent);
            } catch (Exception ignore) {
            }
            //clear data stats
            RealtimeStats.deleteAll(getContext());
            InterfaceStats.deleteAll(getContext());
            Event.deleteAll(getContext());

            //show confirmation
            Toast.makeText(getContext(), R.string.preferences_data_stats_cleared_msg,
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when the service is unbound, when the remote call throws, or when it returns
     * no status, so the data actions are allowed in those cases.
     */
    private boolean isTetherActive() {
        TetherStatus tetherStatus = null;

        try {
            if (tetherService != null) {
                tetherStatus = tetherService.getUsage();
            }
        } catch (Exception ignore) {
        }

        return tetherStatus != null && tetherStatus.isAnyActive();
    }
}
