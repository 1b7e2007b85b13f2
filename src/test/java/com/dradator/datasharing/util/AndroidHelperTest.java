/*
 * Checks the three duration formatters on millisecond inputs, where 3723000 ms is 1 h 2 min 3 s.
 * The full form leaves out zero leading units. The short form keeps minutes after hours, even when
 * they are 0, and never shows seconds. The words form spells out units in the singular or plural:
 * 7500000 ms is 2 hours 5 minutes.
 */
package com.dradator.datasharing.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void durationFormats() {
        assertEquals("1h 2m 3s", AndroidHelper.formatDurationFull(context, 3723000));
        assertEquals("5s", AndroidHelper.formatDurationFull(context, 5000));
        assertEquals("2h 0m", AndroidHelper.formatDurationShort(context, 7200000));
        assertEquals("5m", AndroidHelper.formatDurationShort(context, 300000));
        assertEquals("1 hour 1 minute", AndroidHelper.formatDurationWords(context, 3660000));
        assertEquals("2 hours 5 minutes", AndroidHelper.formatDurationWords(context, 7500000));
    }
}
