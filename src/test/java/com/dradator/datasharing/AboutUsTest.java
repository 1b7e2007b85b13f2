/*
 * Drives the About screen through MainActivity's navigation drawer and checks its version text,
 * purchase status, the pro-version offer, and the intents its two link buttons start. Touches go
 * through tap, which waits out the button's ripple, and each step idles the main looper so queued
 * work runs. The owned flag set on BillingStore near the end is reset after each test so it never
 * carries into the next.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	@After
	public void resetStore()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A tap as the phone delivers it: the ripple plays over the next frames, then reports completion. */
	private void tap(int id)
	{
		View button = activity.findViewById(id);
		// Down at time 0 and up at 10 ms, both at point (1, 1) inside the button's bounds, so the
		// view receives them as a tap.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// The canvas needs the button laid out, since a zero width or height makes createBitmap
		// throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty draws 20 ms apart give the ripple 1.2 s of looper time to finish and deliver the
		// click.
		for (int frame = 0; frame < 60; frame++)
		{
			button.draw(canvas);
			AppHost.idle(20);
		}
	}

	@Test
	public void aboutShowsVersionAndLicenseOffersThePurchaseAndOpensTheLinks() throws Exception
	{
		AppPreferences.setFirstRun(app, false);
		activity = AppHost.launch();
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_info_about, 0);
		// Idling a second lets the About screen come up before its texts are read.
		AppHost.idle(1000);
		assertEquals("Version 1.0", text(R.id.version));
		assertEquals(app.getString(R.string.purchase_status_not_purchased), text(R.id.purchase_status));

		tap(R.id.purchase_status_button);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.menu_pro_version_title), ((TextView) offer.findViewById(R.id.alertTitle)).getText().toString());
		// With the item not owned in BillingStore, accepting the offer is expected to end in the
		// operation-failed toast.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
		assertEquals(app.getString(R.string.msg_operation_failed), ShadowToast.getTextOfLatestToast());

		tap(R.id.gplus_community_button);
		Intent community = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, community.getAction());
		assertEquals(app.getString(R.string.def_uri_google_plus), community.getDataString());
		tap(R.id.translation_button);
		// The translation button starts a chooser; the mail intent is its EXTRA_INTENT, addressed
		// by a mailto URI.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + app.getString(R.string.def_email_account), mail.getDataString());
		assertEquals(app.getString(R.string.about_translate_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// the store's answer after a purchase
		BillingStore.setItemOwned("pro_version", true);
		((MainActivity) activity).getBillingManager().queryPurchases();
		AppHost.idle(10);
		assertEquals(app.getString(R.string.purchase_status_purchased), text(R.id.purchase_status));
		assertFalse(activity.findViewById(R.id.purchase_status_button).isEnabled());
	}
}
