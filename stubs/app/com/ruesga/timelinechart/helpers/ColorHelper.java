package com.ruesga.timelinechart.helpers;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Stand-in for the TimelineChartView library's colour helper (not served here): turns a series
 * colour into a filter that tints an icon with it.
 */
public class ColorHelper {
    public static ColorFilter createColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
