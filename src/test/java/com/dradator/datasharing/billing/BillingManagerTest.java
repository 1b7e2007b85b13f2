/*
 * Checks that BillingManager asks the billing store again only for a result carrying its own
 * purchase request code. The store already reports the pro item as owned before both calls, so
 * only the matching code may turn checkLicense true.
 */
package com.dradator.datasharing.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    @After
    public void resetStore() {
        // BillingStore keeps owned items in a static set that outlives each test, so without this
        // reset the owned flag set below would leak into later tests.
        BillingStore.setItemOwned(BillingManager.PRO_SKU, false);
    }

    @Test
    public void onlyThePurchaseResultAsksTheStoreAgain() {
        BillingManager billing = new BillingManager(RuntimeEnvironment.getApplication());
        Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).newTracker("UA-test");
        // The store's answer once the purchase went through
        BillingStore.setItemOwned(BillingManager.PRO_SKU, true);
        // Request code 1 differs from PURCHASE_REQUEST_CODE, so the result is refused and the
        // license stays false even though the store now says owned.
        assertFalse(billing.handlePurchaseResult(tracker, 1, Activity.RESULT_OK, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.checkLicense());

        assertTrue(billing.handlePurchaseResult(tracker, BillingManager.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(billing.checkLicense());
    }
}
