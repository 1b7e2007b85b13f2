/*
 * Pushes tethering state to every home-screen widget of the tether widget provider, or to a given
 * subset. It packs the enabled and toggling interface flags and any serialized stats into an
 * Intent. That Intent is handed to TetherWidgetService.updateWidgets.
 */
package com.dradator.datasharing.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dradator.datasharing.widget.TetherStats;
import com.dradator.datasharing.widget.TetherWidgetProvider;
import com.dradator.datasharing.widget.TetherWidgetService;

public final class WidgetUpdater {

    public static void updateWidgets(Context context, int enabledTypes, int togglingTypes, TetherStats stats) {
        updateWidgetsForIds(context, enabledTypes, togglingTypes, stats, null);
    }

    public static void updateWidgetsForIds(Context context, int enabledTypes, int togglingTypes, TetherStats stats, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, TetherWidgetProvider.class);

        // All installed widget ids are packed first; a non-null appWidgetIds later overwrites this
        // extra.
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);

        Intent service = new Intent();
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        service.putExtra("enabled_ifaces", enabledTypes);
        service.putExtra("toggling_ifaces", togglingTypes);
        if (stats != null)
            service.putExtra("stats", stats.serialize());

        if (appWidgetIds != null)
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // The final flag tells the service whether a specific id list was supplied.
        TetherWidgetService.updateWidgets(context, service, appWidgetIds != null);
    }

}
