package com.dradator.datasharing.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Activity activity = startActivity();
    private final Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker("UA-test");
    private int changes;
    private final BillingManager.PurchaseListener listener = new BillingManager.PurchaseListener() {
        @Override
        public void onStatusChanged() {
            changes++;
        }
    };

    private static Activity startActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @After
    public void resetStore() {
        BillingStore.setItemOwned(BillingManager.PRO_SKU, false);
    }

    @Test
    public void freshStartAndPurchaseFlowStayUnpaid() {
        BillingManager billing = new BillingManager(activity);
        billing.setPurchaseListener(listener);
        billing.startSetup();
        billing.queryPurchases();
        assertFalse(billing.checkLicense());

        billing.showProDialog(tracker, "RequestStartPurchaseWorkflow_Test", true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_operation_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(billing.handlePurchaseResult(tracker, BillingManager.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null));
        assertFalse(billing.handlePurchaseResult(tracker, 1, Activity.RESULT_OK, null));
        assertFalse(billing.checkLicense());
        assertEquals(0, changes);
    }

    @Test
    public void ownedItemLicensesAndTellsListeners() {
        BillingStore.setItemOwned(BillingManager.PRO_SKU, true);
        BillingManager billing = new BillingManager(activity);
        billing.addPurchaseListener(listener);
        billing.queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(billing.checkLicense());
        assertEquals(1, changes);
    }
}
