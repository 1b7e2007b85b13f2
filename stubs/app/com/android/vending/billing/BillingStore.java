package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing service (not served here). It answers that no item
 * is owned and that a purchase is unavailable. Only a test's own call to setItemOwned makes it
 * report an item as owned; the app never calls it.
 */
public final class BillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> ownedItems = new HashSet<String>();

    private BillingStore() {
    }

    public static synchronized boolean isOwned(String sku) {
        return ownedItems.contains(sku);
    }

    /** Would start the store's purchase screen, whose result comes back to onActivityResult. */
    public static int launchPurchaseFlow(Activity activity, String sku, int requestCode) {
        Log.i("BillingStore", "purchase of " + sku + " unavailable");
        return RESULT_BILLING_UNAVAILABLE;
    }

    /** For tests only. */
    public static synchronized void setItemOwned(String sku, boolean owned) {
        if (owned) {
            ownedItems.add(sku);
        } else {
            ownedItems.remove(sku);
        }
    }
}
