package com.dradator.datasharing.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.tether.TetherManager;
import com.dradator.datasharing.util.WidgetUpdater;

public class TetherWidgetProvider extends AppWidgetProvider {

    public TetherWidgetProvider() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshWidgets(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Only the widget whose options changed is redrawn.
        refreshWidgets(context, new int[]{appWidgetId});
    }

    /**
     * Redraws the given widgets from the live supported interfaces plus the toggle status and device
     * stats last saved in preferences, so no intent extras are needed here.
     */
    private void refreshWidgets(Context context, int[] appWidgetIds) {
        int activeIfaces = TetherManager.getCurrentStatus(context);
        int enabledIfaces = AppPreferences.getLastToggleStatus(context);
        TetherStats tetherStats = AppPreferences.getLastWidgetStats(context);
        WidgetUpdater.updateWidgetsForIds(context, activeIfaces, enabledIfaces, tetherStats, appWidgetIds);
    }
}
