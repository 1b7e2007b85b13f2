/*
 * Checks that the timer limit is capped at 5999940000 both when stored through setTimerLimit and
 * when a larger value was written straight into the "timer_limit" string set.
 */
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
    public void timerLimitIsCapped() {
        AppPreferences.setTimerLimit(context, 0, Long.MAX_VALUE);
        assertEquals(5999940000L, AppPreferences.getTimerLimit(context, 0));
        // commit writes synchronously, so the read at index 1 sees the "1=..." entry.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("timer_limit", Set.of("1=9999999999")).commit();
        assertEquals(5999940000L, AppPreferences.getTimerLimit(context, 1));
    }
}
