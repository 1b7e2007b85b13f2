package com.dradator.datasharing;

import static org.junit.Assert.*;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resourceDefaults() {
        assertEquals(Long.parseLong(context.getString(R.string.def_timer_day_limit)), AppPreferences.getTimerLimit(context, 1));
        assertEquals(Long.parseLong(context.getString(R.string.def_data_usage_cycle_limit)), AppPreferences.getDataUsageLimit(context, 2));
        assertEquals(context.getResources().getInteger(R.integer.def_cycle_boundary), AppPreferences.getCycleBoundary(context));
        assertFalse(AppPreferences.isLimitNotified(context, 0));
    }

    @Test
    public void perTypeValuesInTheSettingsStore() {
        AppPreferences.setDataUsageLimit(context, 1, 42);
        AppPreferences.setTimerLimitEnabled(context, 2, true);
        assertEquals(42, AppPreferences.getDataUsageLimit(context, 1));
        assertEquals(Long.parseLong(context.getString(R.string.def_data_usage_session_limit)), AppPreferences.getDataUsageLimit(context, 0));
        assertTrue(AppPreferences.isTimerLimitEnabled(context, 2));
        assertEquals(Boolean.parseBoolean(context.getString(R.string.def_timer_day_limit_enabled)), AppPreferences.isTimerLimitEnabled(context, 1));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_limits_stop", "2").commit();
        assertEquals(2, AppPreferences.getLimitsStopType(context));
    }

    @Test
    public void timerLimitIsCapped() {
        AppPreferences.setTimerLimit(context, 0, Long.MAX_VALUE);
        assertEquals(5999940000L, AppPreferences.getTimerLimit(context, 0));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("timer_limit", Set.of("1=9999999999")).commit();
        assertEquals(5999940000L, AppPreferences.getTimerLimit(context, 1));
    }
}
