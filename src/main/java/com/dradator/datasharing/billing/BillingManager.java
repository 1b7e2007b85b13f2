/*
 * Tracks whether the pro item is owned by asking BillingStore on the main thread, and calls every
 * PurchaseListener when that answer flips. queryPurchases marks the manager connected unless
 * dispose has run, then posts the ownership check. Listeners therefore hear of a change only after
 * the current main-thread work ends. showProDialog leads to purchase, and the host passes the
 * store's result to handlePurchaseResult, which queries again. Each step sends a Purchase-category
 * analytics event through the given Tracker.
 */
package com.dradator.datasharing.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the pro license state as the store's billing service reports it and tells the
 * PurchaseListeners when it changes. The state starts unlicensed on every start.
 */
public class BillingManager {
    public interface PurchaseListener {
        void onStatusChanged();
    }

    static final String PRO_SKU = "pro_version";
    /**
     * handlePurchaseResult claims only results that carry this code.
     */
    static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String AMAZON_STORE_PACKAGE = "com.amazon.venezia";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside onStatusChanged without
     * breaking the loop in setLicensed.
     */
    private final List<PurchaseListener> listeners = new CopyOnWriteArrayList<PurchaseListener>();
    private boolean connected;
    private boolean licensed;
    /**
     * Set by dispose and never cleared, so a disposed manager never connects again.
     */
    private boolean destroyed;

    public BillingManager(Context context) {
        this.context = context;
    }

    /** Makes the given listener the only one. */
    public void setPurchaseListener(PurchaseListener listener) {
        // Clearing first drops every listener, including ones added with addPurchaseListener.
        listeners.clear();
        listeners.add(listener);
    }

    public void addPurchaseListener(PurchaseListener listener) {
        // Duplicates are ignored, so one listener is not called twice for one change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePurchaseListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    /** Connects to the store's billing service. */
    public void startSetup() {
        // Once disposed this leaves connected false, so later queries post a check that does
        // nothing.
        connected = !destroyed;
    }

    /**
     * Asks the store whether the pro item is owned; connects first if needed. The answer comes
     * later on the main thread, as the store's service answers.
     */
    public void queryPurchases() {
        if (!connected) {
            startSetup();
        }
        // The check runs after the caller returns. If dispose runs before the posted task,
        // connected is false and no answer is applied.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    setLicensed(BillingStore.isOwned(PRO_SKU));
                }
            }
        });
    }

    private void setLicensed(boolean value) {
        // Listeners hear only real changes: setting true twice notifies once.
        if (licensed != value) {
            licensed = value;
            for (PurchaseListener listener : listeners) {
                listener.onStatusChanged();
            }
        }
    }

    /**
     * Reports the last answer applied, which stays false until a posted check finds the item
     * owned.
     */
    public boolean checkLicense() {
        return licensed;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void dispose() {
        destroyed = true;
        // With connected false, any check already posted does nothing.
        connected = false;
        listeners.clear();
    }

    /**
     * Handles the store's result for PURCHASE_REQUEST_CODE by asking the store again; returns
     * false for any other request code.
     */
    public boolean handlePurchaseResult(Tracker tracker, int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        queryPurchases();
        track(tracker, licensed ? "Purchased" : "PurchaseNotCompleted");
        return true;
    }

    /**
     * Offers the pro version; lockedFeature adds that the requested feature needs it. The buy
     * action runs the store's purchase flow.
     */
    public void showProDialog(final Tracker tracker, String source, boolean lockedFeature) {
        track(tracker, source);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.menu_pro_version_title)
                .setPositiveButton(R.string.about_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purchase(tracker);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Without lockedFeature the dialog has a title and two buttons but no message.
        if (lockedFeature) {
            builder.setMessage(R.string.blocked_feature);
        }
        builder.show();
    }

    private void purchase(Tracker tracker) {
        // Any result other than RESULT_OK counts as unavailable. On success nothing more happens
        // here, because the outcome arrives through handlePurchaseResult.
        if (BillingStore.launchPurchaseFlow((Activity) context, PRO_SKU, PURCHASE_REQUEST_CODE)
                != BillingStore.RESULT_OK) {
            track(tracker, "PurchaseUnavailable");
            Toast.makeText(context, R.string.msg_operation_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private static void track(Tracker tracker, String action) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Purchase").setAction(action).build());
    }

    /**
     * Reports whether the package named by AMAZON_STORE_PACKAGE is installed, treating
     * NameNotFoundException as absent.
     */
    public static boolean isAmazonInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(AMAZON_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
