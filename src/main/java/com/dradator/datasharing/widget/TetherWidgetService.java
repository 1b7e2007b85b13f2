/*
 * Redraws home-screen tethering widgets from intent extras: a bitmask of interfaces that may be
 * tethered, a bitmask of interfaces mid-toggle, serialized TetherStats and the widget ids.
 * updateWidgets either draws at once or queues the intent so that onHandleWork draws it, and both
 * paths end in updateWidget. That method combines the extras with the active interfaces from
 * TetherManager, tints the three icons, wires click PendingIntents, shows device counts and picks
 * one of three layouts from the widget width. Interface bits 1, 2 and 4 are shared with the toggle
 * intents and with TetherStats lookups.
 */
package com.dradator.datasharing.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.MainActivity;
import com.dradator.datasharing.R;
import com.dradator.datasharing.tether.TetherManager;
import com.dradator.datasharing.tether.TetherService;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.OnDemandJobIntentService;
import com.dradator.datasharing.util.SimIconRenderer;

public class TetherWidgetService extends OnDemandJobIntentService {
    /**
     * A missing "stats" extra becomes null stats, which later shows no device counts; a missing
     * "appWidgetIds" extra draws nothing.
     */
    public static void updateWidgets(Context context, Intent intent, boolean prefsLoaded) {
        // On Oreo or later the widgets are drawn right away on the calling thread. Otherwise the
        // intent is queued under job id 10001 and handled in onHandleWork.
        if (AndroidHelper.isOreoOrLater()) {
            int enabledIfaces = intent.getIntExtra("enabled_ifaces", 0);
            int togglingIfaces = intent.getIntExtra("toggling_ifaces", 0);
            String sStats = intent.getStringExtra("stats");
            TetherStats tetherStats = (sStats!=null? new TetherStats(sStats) : null);
            int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
            if (appWidgetIds != null) {
                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, appWidgetId, enabledIfaces, togglingIfaces, tetherStats);
                }
            }
        } else {
            // The intent is handed over unchanged, so onHandleWork reads the same extras as the
            // branch above.
            enqueueWork(context, TetherWidgetService.class, 10001, intent, prefsLoaded);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        int enabledIfaces = intent.getIntExtra("enabled_ifaces", 0);
        int togglingIfaces = intent.getIntExtra("toggling_ifaces", 0);
        String sStats = intent.getStringExtra("stats");
        TetherStats tetherStats = (sStats!=null? new TetherStats(sStats) : null);
        int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");

        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                updateWidget(this, appWidgetId, enabledIfaces, togglingIfaces, tetherStats);
            }
        }
        // stopSelf runs only after every listed widget has been pushed to AppWidgetManager.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a fresh RemoteViews for one widget and replaces its whole view tree, so every view
     * whose state can vary is set on each call rather than left over from a previous draw.
     */
    private static void updateWidget(Context context, int appWidgetId, int enabledIfaces, int togglingIfaces, TetherStats tetherStats) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Active interfaces are read from TetherManager here, not from the intent extras.
        int activeIfaces = TetherManager.getInstance(context).getActiveIfaces();

        // Interface bits: 1 = USB, 2 = Wi-Fi AP, 4 = Bluetooth
        boolean isUsbTethered = (enabledIfaces & 1) == 1;
        boolean isWifiApEnabled = (enabledIfaces & 2) == 2;
        boolean isBtTethered = (enabledIfaces & 4) == 4;
        boolean isUsbToggling = (togglingIfaces & 1) == 1;
        boolean isWifiToggling = (togglingIfaces & 2) == 2;
        boolean isBtToggling = (togglingIfaces & 4) == 4;
        boolean isUsbActive = (activeIfaces & 1) == 1;
        boolean isWifiApActive = (activeIfaces & 2) == 2;
        boolean isBtActive = (activeIfaces & 4) == 4;


        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // fullWidth is the pixel width needed for the icon block, the label area and the word
        // "Sharing" rendered at 22sp; for example, at a density of 2.0 the two dp parts give 96 +
        // 408 = 504 px before the text width is added.
        int sharingTextWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 204.0f, displayMetrics);
        int sharingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, displayMetrics);
        int fullWidth = sharingWidth + sharingTextWidth;
        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22.0f, displayMetrics));
        Rect bounds = new Rect();
        paint.getTextBounds("Sharing", 0, "Sharing".length(), bounds);
        fullWidth += bounds.width();

        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
        int widgetWidth = getWidgetWidth(context, options);

        // getWidgetWidth returns dp, or -1 when unknown; only positive values are converted to
        // pixels, so -1 stays the marker tested below. A width of 0 stays 0 and selects the
        // narrowest layout.
        if (widgetWidth > 0) {
            widgetWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widgetWidth, displayMetrics);
        }

        boolean darkTheme = AppPreferences.isWidgetDarkTheme(context);
        int color_backgrd = ContextCompat.getColor(context, darkTheme ? R.color.grey_700 : R.color.white);
        int color_text = ContextCompat.getColor(context, darkTheme ? R.color.grey_light : R.color.secondary_text);
        // Color resource ids, resolved when the icons are tinted
        int normal_color = darkTheme ? R.color.grey_light : R.color.secondary_text;
        int disabled_color = darkTheme ? R.color.grey_light_disabled : R.color.secondary_text_disabled;
        int toggling_color = R.color.red_light_300;
        int enabled_color = R.color.green_light_500;

            // Get the RemoteViews to update the widget UI.
            RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.tether_widget_layout);

            // Update widget state
            widgetViews.setInt(R.id.widget_container, "setBackgroundColor", color_backgrd);
            widgetViews.setTextColor(R.id.datasharing_text, color_text);

            // Toggling wins over active, and active over normal; the checks below then replace any
            // of these with the disabled color when the interface is not enabled, so a disabled
            // interface that is toggling still looks disabled.
            int wifiColor = isWifiToggling ? toggling_color : (isWifiApActive ? enabled_color :normal_color );
            int btColor = isBtToggling ? toggling_color : (isBtActive ? enabled_color :normal_color );
            int usbColor = isUsbToggling ? toggling_color : (isUsbActive ? enabled_color :normal_color );
            if(isWifiApEnabled == false) { wifiColor = disabled_color; }
            if(isBtTethered == false) { btColor = disabled_color; }
            if(isUsbTethered == false) { usbColor = disabled_color; }


            widgetViews.setImageViewBitmap(R.id.wifiap, SimIconRenderer.tintDrawableToBitmap(context, R.drawable.ic_tether_wifiap_on, ContextCompat.getColor(context, wifiColor)));
            widgetViews.setImageViewBitmap(R.id.bt, SimIconRenderer.tintDrawableToBitmap(context, R.drawable.ic_tether_bluetooth_on, ContextCompat.getColor(context, btColor)));
            widgetViews.setImageViewBitmap(R.id.usb, SimIconRenderer.tintDrawableToBitmap(context, R.drawable.ic_tether_usb_on, ContextCompat.getColor(context, usbColor)));

            // Interfaces that are toggling or not enabled get a null click, clearing any toggle
            // intent an earlier draw attached; the last argument of setToggleClick is the
            // interface bit.
            if (isWifiToggling || (isWifiApEnabled == false) ) widgetViews.setOnClickPendingIntent(R.id.wifiap_block, null);
            else setToggleClick(context, widgetViews, R.id.wifiap_block, 2);

            if (isBtToggling || (isBtTethered == false)) widgetViews.setOnClickPendingIntent(R.id.bt_block, null);
            else setToggleClick(context, widgetViews, R.id.bt_block, 4);

            if (isUsbToggling || (isUsbTethered == false))  widgetViews.setOnClickPendingIntent(R.id.usb_block, null);
            else setToggleClick(context, widgetViews, R.id.usb_block, 1);

            // Counts are looked up by interface bit; with no stats every count is zero.
            int wifidevices = tetherStats == null ? 0 : tetherStats.getCount(2);
            int btdevices = tetherStats == null ? 0 : tetherStats.getCount(4);
            int usbdevices = tetherStats == null ? 0 : tetherStats.getCount(1);

            // A count badge appears only when the interface is enabled, currently active and has
            // at least one device; otherwise it is removed from the layout with GONE.
            if ((isWifiApEnabled == true) && (isWifiApActive == true) && (wifidevices > 0)) {
                widgetViews.setViewVisibility(R.id.wifi_devices, View.VISIBLE);
                widgetViews.setTextViewText(R.id.wifi_devices, String.valueOf(wifidevices));
            } else widgetViews.setViewVisibility(R.id.wifi_devices, View.GONE);

            if ((isBtTethered == true) && (isBtActive == true) && (btdevices > 0)) {
                widgetViews.setViewVisibility(R.id.bt_devices, View.VISIBLE);
                widgetViews.setTextViewText(R.id.bt_devices, String.valueOf(btdevices));
            } else widgetViews.setViewVisibility(R.id.bt_devices, View.GONE);

            if ((isUsbTethered == true) && (isUsbActive == true) && (usbdevices > 0)) {
                widgetViews.setViewVisibility(R.id.usb_devices, View.VISIBLE);
                widgetViews.setTextViewText(R.id.usb_devices, String.valueOf(usbdevices));
            } else widgetViews.setViewVisibility(R.id.usb_devices, View.GONE);



            boolean addApp = true;
            // Three layouts: an unknown width (-1) or one of at least fullWidth shows icon and
            // text; a width of at least sharingWidth + sharingTextWidth but below fullWidth shows
            // the icon only; anything narrower hides the app block. For example, with fullWidth
            // 620 px and 504 px for the two dp parts, a 550 px widget gets the icon-only layout
            // and a 400 px widget the narrow one.
            if (widgetWidth != -1 && widgetWidth < fullWidth) {

                if (widgetWidth >= sharingWidth + sharingTextWidth) {
                    // Not wide enough for the text: show the app icon only
                    widgetViews.setViewVisibility(R.id.datasharing_block, View.VISIBLE);
                    widgetViews.setViewVisibility(R.id.datasharing, View.VISIBLE);
                    widgetViews.setViewVisibility(R.id.app_separator, View.VISIBLE);
                    widgetViews.setViewVisibility(R.id.datasharing_text, View.GONE);
                    widgetViews.setViewVisibility(R.id.widget_extra_space, View.GONE);

                } else {
                    // Too narrow: do not show icon nor app
                    widgetViews.setViewVisibility(R.id.datasharing_block, View.INVISIBLE);
                    widgetViews.setViewVisibility(R.id.datasharing, View.GONE);
                    widgetViews.setViewVisibility(R.id.app_separator, View.GONE);
                    widgetViews.setViewVisibility(R.id.datasharing_text, View.GONE);
                    widgetViews.setViewVisibility(R.id.widget_extra_space, View.VISIBLE);
                    // addApp false makes setOpenAppClick clear the click on the hidden app block.
                    addApp = false;
                }
            } else {
                    // Full widget : show everything
                widgetViews.setViewVisibility(R.id.datasharing_block, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.datasharing, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.app_separator, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.datasharing_text, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.widget_extra_space, View.GONE);
                }

            setOpenAppClick(context, widgetViews, addApp);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, widgetViews);

    }

    private static void setOpenAppClick(Context context, RemoteViews widgetViews, boolean addApp) {
        if (addApp) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fragment", 0);
            // Request code 0 and flags 0 with an equal intent each time, so all widgets share one
            // PendingIntent that opens MainActivity with fragment 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            widgetViews.setOnClickPendingIntent(R.id.datasharing_block, pendingIntent);
            return;
        }
        widgetViews.setOnClickPendingIntent(R.id.datasharing_block, null);
    }

    private static void setToggleClick(Context context, RemoteViews views, int blockId, int ifaceType) {

        // The state and interface are packed into an intent URI and set as the data of the service
        // intent, because PendingIntent matching ignores extras but compares data; with request
        // code 0 for all three blocks, the distinct data keeps the Wi-Fi, Bluetooth and USB
        // toggles from collapsing into a single PendingIntent.
        Intent tetheringToggle = new Intent();
        tetheringToggle.putExtra("tether_state", -6);
        tetheringToggle.putExtra("tether_iface", ifaceType);
        Intent intent = new Intent(context, TetherService.class);
        intent.setData(Uri.parse(tetheringToggle.toUri(Intent.URI_INTENT_SCHEME)));

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        views.setOnClickPendingIntent(blockId, pendingIntent);
    }

    public static int getWidgetWidth(Context context, Bundle options) {

        int orientation = context.getResources().getConfiguration().orientation;
        // Portrait reads the minimum-width option and landscape the maximum; both are in dp.
        String property = (orientation == Configuration.ORIENTATION_PORTRAIT ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        // With no options bundle or no stored value the result is -1, which updateWidget treats as
        // room for the full layout.
        return (options != null ? options.getInt(property, -1) : -1);
    }
}
