/*
 * Turns byte counts into short display numbers with KB, MB or GB units. It either writes them into
 * usage TextViews or returns a formatted limit string. Both paths first divide by 1024 to get
 * kilobytes. They then pick a unit by the same thresholds and print up to two decimals with one
 * shared DecimalFormat.
 */
package com.dradator.datasharing.util;

import android.content.Context;
import android.widget.TextView;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class DataFormatter {

    /**
     * Prints at least one integer digit and at most two fractional digits; e.g. 1536 KB divided by
     * 1024 prints "1.5".
     */
    private static final NumberFormat decimalFormat = new DecimalFormat("#0.##");

    public static void updateUsageViews(Context context, double downloaded, double uploaded,
                                        TextView totalTv, TextView totalUnit, TextView downTv,
                                        TextView downUnit, TextView upTv, TextView upUnit) {
        int mode = AppPreferences.getDataUsageMode(context);

        downloaded /= 1024;
        uploaded /= 1024;

        // depending on mode add the selected types
        double total = mode == 0 ? uploaded : downloaded + uploaded;

        // Values are now in KB: above 1024*1024 KB they show as GB, above 10 KB as MB, otherwise
        // as KB; e.g. 512 KB prints "0.5" with the MB unit and 8 KB prints "8" with KB.
        if (total > 1024 * 1024) {
            totalTv.setText(decimalFormat.format(total / (1024 * 1024)));
            totalUnit.setText(R.string.gb);
        } else if (total > 10) {
            totalTv.setText(decimalFormat.format(total / 1024));
            totalUnit.setText(R.string.mb);
        } else {
            totalTv.setText(decimalFormat.format(total));
            totalUnit.setText(R.string.kb);
        }

        if (downloaded > 1024 * 1024) {
            downTv.setText(decimalFormat.format(downloaded / (1024 * 1024)));
            downUnit.setText(R.string.gb);
        } else if (downloaded > 10) {
            downTv.setText(decimalFormat.format(downloaded / 1024));
            downUnit.setText(R.string.mb);
        } else {
            downTv.setText(decimalFormat.format(downloaded));
            downUnit.setText(R.string.kb);
        }

        if (uploaded > 1024 * 1024) {
            upTv.setText(decimalFormat.format(uploaded / (1024 * 1024)));
            upUnit.setText(R.string.gb);
        } else if (uploaded > 10) {
            upTv.setText(decimalFormat.format(uploaded / 1024));
            upUnit.setText(R.string.mb);
        } else {
            upTv.setText(decimalFormat.format(uploaded));
            upUnit.setText(R.string.kb);
        }
    }

    public static String formatLimit(Context context, long limit) {
        // Floating division keeps the fraction, then the same thresholds pick the GB, MB or KB
        // format string; e.g. 5,242,880 bytes is 5120 KB, which selects the MB format with "5".
        double kilobytes = limit / 1024.0;

        return kilobytes > 1024 * 1024 ? context.getString(R.string.limit_data_format_gb, decimalFormat.format(kilobytes / (1024 * 1024)))
                : kilobytes > 10 ? context.getString(R.string.limit_data_format, decimalFormat.format(kilobytes / 1024))
                : context.getString(R.string.limit_data_format_kb, decimalFormat.format(kilobytes));
    }
}
