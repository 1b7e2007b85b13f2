/*
 * Static access point for the app's settings, all read and written through a SharedPreferences
 * instance returned by a multi-process content provider. The first call to getPreferences fills
 * in-memory default sets from string resources, which every later per-type lookup falls back on.
 * Per-type settings (timer limits, data usage limits and their enabled flags, limit
 * notified/stopped flags) are kept as one string set per key of "index=value" entries, for indexes
 * 0, 1 and 2. They are read into a sparse array, changed, and written back whole. Other settings
 * are plain keys with resource or literal defaults, and every write uses apply().
 */
package com.dradator.datasharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.SparseArrayCompat;

import com.dradator.datasharing.preferences.MultiProcessSharedPreferencesContentProvider;
import com.dradator.datasharing.widget.TetherStats;

import java.util.HashSet;
import java.util.Set;

public class AppPreferences {

    /**
     * Set only inside the synchronized getPreferences, so initDefaults runs at most once per
     * process even when several threads make the first call together.
     */
    private static boolean initialized = false;
    /**
     * Default sets hold "index=value" strings and are passed as the fallback to getStringSet when
     * a per-type key has never been saved, so they must already be filled before any per-type
     * read.
     */
    private static final Set<String> timerLimitDefaults = new HashSet<>();
    private static final Set<String> timerLimitEnabledDefaults = new HashSet<>();

    private static final Set<String> dataUsageLimitDefaults = new HashSet<>();
    private static final Set<String> dataUsageLimitEnabledDefaults = new HashSet<>();
    /**
     * Shared by both the "limit_notified" and "limit_stopped" keys, so both start with false for
     * indexes 0, 1 and 2.
     */
    private static final Set<String> limitFlagDefaults = new HashSet<>();

    /**
     * Defaults come from resources and need a Context, so they are filled lazily here instead of
     * in a static initializer; the class lock keeps the check and the set-up together.
     */
    public static synchronized SharedPreferences getPreferences(Context context) {
        if (!initialized) {
            initDefaults(context);
            initialized = true;
        }
        return MultiProcessSharedPreferencesContentProvider.getSharedPreferences(context.getApplicationContext());
    }

    /**
     * Fills each default set with indexes 0, 1 and 2 from resource strings; order does not matter
     * because entries are parsed by their index prefix, not by position.
     */
    private static void initDefaults(Context context) {
        timerLimitDefaults.add("0=" + context.getString(R.string.def_timer_session_limit));
        timerLimitDefaults.add("1=" + context.getString(R.string.def_timer_day_limit));
        timerLimitDefaults.add("2=" + context.getString(R.string.def_timer_cycle_limit));

        timerLimitEnabledDefaults.add("0=" + context.getString(R.string.def_timer_session_limit_enabled));
        timerLimitEnabledDefaults.add("1=" + context.getString(R.string.def_timer_day_limit_enabled));
        timerLimitEnabledDefaults.add("2=" + context.getString(R.string.def_timer_cycle_limit_enabled));

        dataUsageLimitDefaults.add("0=" + context.getString(R.string.def_data_usage_session_limit));
        dataUsageLimitDefaults.add("1=" + context.getString(R.string.def_data_usage_day_limit));
        dataUsageLimitDefaults.add("2=" + context.getString(R.string.def_data_usage_cycle_limit));

        dataUsageLimitEnabledDefaults.add("0=" + context.getString(R.string.def_data_usage_session_limit_enabled));
        dataUsageLimitEnabledDefaults.add("1=" + context.getString(R.string.def_data_usage_day_limit_enabled));
        dataUsageLimitEnabledDefaults.add("2=" + context.getString(R.string.def_data_usage_cycle_limit_enabled));

        // Flags have no resource defaults and start as false for every known index.
        limitFlagDefaults.add("0=false");
        limitFlagDefaults.add("1=false");
        limitFlagDefaults.add("2=false");
    }

    // Entries are stored as "<single-digit type>=<value>"
    private static SparseArrayCompat<String> loadSparseArray(Context context, String prefKey, Set<String> defValue) {
        // Reads the stored set, or the given defaults when the key is absent, and splits each
        // entry at fixed positions: character 0 is the index and everything from character 2 on is
        // the value, so "2=3600000" becomes key 2 with value "3600000". An empty set yields an
        // empty array, and the getters then use their own fallback for every index.
        SharedPreferences sp = AppPreferences.getPreferences(context);
        Set<String> set = sp.getStringSet(prefKey, defValue);
        // The set size is only the initial capacity hint for the array.
        SparseArrayCompat<String> sparseArray = new SparseArrayCompat<>(set.size());
        for (String s : set) {
            sparseArray.put(Integer.valueOf(s.substring(0, 1)), s.substring(2));
        }
        return sparseArray;
    }

    /**
     * Rebuilds the full set from every index in the array and replaces the stored set with it, so
     * callers must load the current array first and change it, or other indexes would be lost. The
     * load, change and save steps are separate calls with no lock around them.
     */
    private static void saveSparseArray(Context context, String prefKey, SparseArrayCompat<String> sparseArray) {
        Set<String> set = new HashSet<>();
        int size = sparseArray.size();
        for (int i = 0; i < size; i++) {
            set.add(sparseArray.keyAt(i) + "=" + sparseArray.valueAt(i));
        }
        SharedPreferences.Editor editor = AppPreferences.getPreferences(context).edit();
        editor.putStringSet(prefKey, set);
        editor.apply();
    }

    /**
     * Treats each stored string as a number and ORs them into one bitmask, so a set of {"1", "4"}
     * gives 5. A missing set gives 0, and a non-numeric entry makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int getBootInterfaces(Context context) {
        int val = 0;
        Set<String> enabledInterfaces = getPreferences(context).getStringSet("pref_boot_interfaces", null);
        if (enabledInterfaces != null) {
            for (String enabledInterface : enabledInterfaces) {
                val |= Integer.valueOf(enabledInterface);
            }
        }
        return val;
    }

    public static boolean isDeviceBooted(Context context) {
        return getPreferences(context).getBoolean("device_booted", false);
    }

    public static void setDeviceBooted(Context context, boolean deviceBooted) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("device_booted", deviceBooted);
        editor.apply();
    }

    /**
     * An index with no entry reads as "0", so the limit is 0. Values above 5999940000 are capped
     * on read, for example a stored 6000000000 comes back as 5999940000.
     */
    public static long getTimerLimit(Context context, int type) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "timer_limit", timerLimitDefaults);
        long limit = Long.valueOf(sparseArray.get(type, String.valueOf(0L)));
        return limit > 5999940000L ? 5999940000L : limit;
    }

    /**
     * The same cap is applied before saving, so the stored value never exceeds 5999940000; loading
     * first keeps the entries for the other indexes.
     */
    public static void setTimerLimit(Context context, int type, long limit) {
        limit = limit > 5999940000L ? 5999940000L : limit;
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "timer_limit", timerLimitDefaults);
        sparseArray.put(type, String.valueOf(limit));
        saveSparseArray(context, "timer_limit", sparseArray);
    }

    /**
     * Falls back to "true" only for an index missing from both the stored set and the defaults;
     * Boolean.valueOf returns true only for "true" (ignoring case), so any other stored text reads
     * as false.
     */
    public static boolean isTimerLimitEnabled(Context context, int type) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "timer_limit_enabled", timerLimitEnabledDefaults);
        return Boolean.valueOf(sparseArray.get(type, String.valueOf(true)));
    }

    /**
     * Loads the current flags first so that saving the whole set keeps the other indexes
     * unchanged.
     */
    public static void setTimerLimitEnabled(Context context, int type, boolean enabled) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "timer_limit_enabled", timerLimitEnabledDefaults);
        sparseArray.put(type, String.valueOf(enabled));
        saveSparseArray(context, "timer_limit_enabled", sparseArray);
    }

    /**
     * Unlike the timer limit, no cap is applied here; a missing index reads as 0 and a non-numeric
     * value throws NumberFormatException.
     */
    public static long getDataUsageLimit(Context context, int type) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "data_usage_limit", dataUsageLimitDefaults);
        return Long.valueOf(sparseArray.get(type, String.valueOf(0L)));
    }

    /**
     * Stores the limit as text inside the per-type set; any long is accepted unchanged.
     */
    public static void setDataUsageLimit(Context context, int type, long dataUsageLimit) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "data_usage_limit", dataUsageLimitDefaults);
        sparseArray.put(type, String.valueOf(dataUsageLimit));
        saveSparseArray(context, "data_usage_limit", sparseArray);
    }

    /**
     * Same parsing as isTimerLimitEnabled, but read from the data usage enabled set and its
     * defaults.
     */
    public static boolean isDataUsageLimitEnabled(Context context, int type) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "data_usage_limit_enabled", dataUsageLimitEnabledDefaults);
        return Boolean.valueOf(sparseArray.get(type, String.valueOf(true)));
    }

    public static void setDataUsageLimitEnabled(Context context, int type, boolean enabled) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "data_usage_limit_enabled", dataUsageLimitEnabledDefaults);
        sparseArray.put(type, String.valueOf(enabled));
        saveSparseArray(context, "data_usage_limit_enabled", sparseArray);
    }

    /**
     * Stored as an int, with the fallback taken from an integer resource each time it is read.
     */
    public static int getCycleBoundary(Context context) {
        int defValue = context.getResources().getInteger(R.integer.def_cycle_boundary);
        return getPreferences(context).getInt("pref_cycle_boundary", defValue);
    }

    public static void setCycleBoundary(Context context, int cycleBoundary) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences(context).edit();
        editor.putInt("pref_cycle_boundary", cycleBoundary);
        editor.apply();
    }

    /**
     * The value is kept as a string, so the resource default is turned into a string to go through
     * the same parseInt path; a stored non-numeric string throws NumberFormatException.
     */
    public static int getIdentifierDevice(Context context) {
        int defValue = context.getResources().getInteger(R.integer.def_identifier_device);
        String val = getPreferences(context).getString("pref_identifier_devices", String.valueOf(defValue));
        return Integer.parseInt(val);
    }

    public static boolean isNotifyDisconnect(Context context) {
        return getPreferences(context).getBoolean("pref_notify_disconnect", true);
    }

    public static void setNotifyDisconnect(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("pref_notify_disconnect", enabled);
        editor.apply();
    }

    public static boolean isNotifyLimitExceeded(Context context) {
        return getPreferences(context).getBoolean("pref_notify_limit_exceeded", true);
    }

    public static void setNotifyLimitExceeded(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("pref_notify_limit_exceeded", enabled);
        editor.apply();
    }

    /**
     * Returned as the raw stored string with "0" as fallback; callers do any parsing.
     */
    public static String getNotifyConnectedDevice(Context context) {
        return getPreferences(context).getString("pref_notify_connected_device", "0");
    }

    public static boolean isVibrate(Context context) {
        return getPreferences(context).getBoolean("pref_vibrate", false);
    }

    public static void setVibrate(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("pref_vibrate", enabled);
        editor.apply();
    }

    /**
     * Stored as a string and parsed here, so a non-numeric stored value throws
     * NumberFormatException.
     */
    public static int getLimitsStopType(Context context) {
        int defValue = context.getResources().getInteger(R.integer.def_limits_stop_type);
        String val = getPreferences(context).getString("pref_limits_stop", String.valueOf(defValue));
        return Integer.parseInt(val);
    }

    /**
     * Written as a string so that getLimitsStopType can read it back through the same string key
     * and parseInt.
     */
    public static void setLimitsStopType(Context context, int limitsStopType) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("pref_limits_stop", String.valueOf(limitsStopType));
        editor.apply();
    }

    /**
     * Same string-to-int pattern as getLimitsStopType, with its own resource default.
     */
    public static int getLimitsStopDayCycleType(Context context) {
        int defValue = context.getResources().getInteger(R.integer.def_limits_stop_day_cycle_type);
        String val = getPreferences(context).getString("pref_limits_stop_day_cycle", String.valueOf(defValue));
        return Integer.parseInt(val);
    }

    /**
     * Same string-to-int pattern, with the fallback taken from the data usage type resource.
     */
    public static int getDataUsageMode(Context context) {
        int defValue = context.getResources().getInteger(R.integer.def_data_usage_type);
        String val = getPreferences(context).getString("pref_data_usage_mode", String.valueOf(defValue));
        return Integer.parseInt(val);
    }

    /**
     * The default is a string resource parsed with Long.valueOf, while the stored value itself is
     * a long, so setDisconnectTime must keep using putLong.
     */
    public static long getDisconnectTime(Context context) {
        String defValue = context.getResources().getString(R.string.def_disconnect_time);
        return getPreferences(context).getLong("pref_disconnect_time", Long.valueOf(defValue));
    }

    public static void setDisconnectTime(Context context, long disconnectTime) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("pref_disconnect_time", disconnectTime);
        editor.apply();
    }

    /**
     * Same as getDisconnectTime but for an int: the string resource default is parsed with
     * Integer.valueOf and the stored value is an int.
     */
    public static int getDisconnectBattery(Context context) {
        String defValue = context.getResources().getString(R.string.def_disconnect_battery);
        return getPreferences(context).getInt("pref_disconnect_battery", Integer.valueOf(defValue));
    }

    public static void setDisconnectBattery(Context context, int disconnectBattery) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("pref_disconnect_battery", disconnectBattery);
        editor.apply();
    }

    public static boolean isWifiState(Context context) {
        return getPreferences(context).getBoolean("wifi_state", false);
    }

    public static void setWifiState(Context context, boolean state) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("wifi_state", state);
        editor.apply();
    }

    /**
     * Returns 0 when no time has been recorded yet.
     */
    public static long getLastWifiDisablingState(Context context) {
        return getPreferences(context).getLong("last_wifi_disabling_state", 0);
    }

    /**
     * Records the current wall-clock time in milliseconds since the epoch, as given by
     * System.currentTimeMillis.
     */
    public static void recordLastWifiDisablingState(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("last_wifi_disabling_state", System.currentTimeMillis());
        editor.apply();
    }

    public static boolean isBtState(Context context) {
        return getPreferences(context).getBoolean("bt_state", false);
    }

    public static void setBtState(Context context, boolean state) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("bt_state", state);
        editor.apply();
    }

    public static boolean isWifiApWakelock(Context context) {
        return getPreferences(context).getBoolean("wifiap_wakelock", false);
    }

    public static boolean isAppDarkTheme(Context context) {
        return getPreferences(context).getBoolean("app_dark_theme", false);
    }

    public static boolean isWidgetDarkTheme(Context context) {
        return getPreferences(context).getBoolean("widget_dark_theme", false);
    }

    public static boolean isFirstRun(Context context) {
        return getPreferences(context).getBoolean("first_run", true);
    }

    public static void setFirstRun(Context context, boolean state) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("first_run", state);
        editor.apply();
    }

    public static boolean isDashboardClingShown(Context context) {
        return getPreferences(context).getBoolean("dashboard_cling", false);
    }

    /**
     * Can only set the flag to true; nothing in this class clears it again.
     */
    public static void setDashboardClingShown(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("dashboard_cling", true);
        editor.apply();
    }

    public static boolean isWifiApProvisioning(Context context) {
        return getPreferences(context).getBoolean("wifi_ap_provisioning", true);
    }

    public static void setWifiApProvisioning(Context context, boolean provisioning) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("wifi_ap_provisioning", provisioning);
        editor.apply();
    }

    /**
     * For indexes 0 to 2 with nothing stored, the shared defaults give "false", but any other
     * index falls back to "true": type 1 reads false, type 5 reads true.
     */
    public static boolean isLimitNotified(Context context, int type) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "limit_notified", limitFlagDefaults);
        return Boolean.valueOf(sparseArray.get(type, String.valueOf(true)));
    }

    /**
     * Loads the flags first so that saving keeps the other indexes, and writes under
     * "limit_notified", separate from the stopped flags.
     */
    public static void setLimitNotified(Context context, int type, boolean state) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "limit_notified", limitFlagDefaults);
        sparseArray.put(type, String.valueOf(state));
        saveSparseArray(context, "limit_notified", sparseArray);
    }

    /**
     * Uses the same default set and the same fallback rules as isLimitNotified, but under the
     * separate "limit_stopped" key.
     */
    public static boolean isLimitStopped(Context context, int type) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "limit_stopped", limitFlagDefaults);
        return Boolean.valueOf(sparseArray.get(type, String.valueOf(true)));
    }

    public static void setLimitStopped(Context context, int type, boolean state) {
        SparseArrayCompat<String> sparseArray = loadSparseArray(context, "limit_stopped", limitFlagDefaults);
        sparseArray.put(type, String.valueOf(state));
        saveSparseArray(context, "limit_stopped", sparseArray);
    }

    public static int getLastKnownStatus(Context context) {
        return getPreferences(context).getInt("last_known_status", 0);
    }

    public static void setLastKnownStatus(Context context, int status) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("last_known_status", status);
        editor.apply();
    }

    public static int getLastToggleStatus(Context context) {
        return getPreferences(context).getInt("last_toggle_status", 0);
    }

    public static void setLastToggleStatus(Context context, int status) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("last_toggle_status", status);
        editor.apply();
    }

    /**
     * Returns a freshly constructed empty TetherStats when nothing is stored; otherwise rebuilds
     * one from the string that setLastWidgetStats saved.
     */
    public static TetherStats getLastWidgetStats(Context context) {
        String val = getPreferences(context).getString("last_widget_stats", null);
        return val != null ? new TetherStats(val) : new TetherStats();
    }

    /**
     * tetherStats must not be null, since its serialize() output is what gets stored and later
     * passed to the TetherStats string constructor.
     */
    public static void setLastWidgetStats(Context context, TetherStats tetherStats) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("last_widget_stats", tetherStats.serialize());
        editor.apply();
    }

    public static int getPreferredSimCard(Context context) {
        return getPreferences(context).getInt("preferred_sim_card", 0);
    }

    public static void setPreferredSimCard(Context context, int simCard) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("preferred_sim_card", simCard);
        editor.apply();
    }

    public static boolean isRootDeviceNotified(Context context) {
        return getPreferences(context).getBoolean("root_device_notified", false);
    }

    /**
     * Like setDashboardClingShown, this only sets the flag to true and has no counterpart that
     * clears it.
     */
    public static void setRootDeviceNotified(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("root_device_notified", true);
        editor.apply();
    }
}
