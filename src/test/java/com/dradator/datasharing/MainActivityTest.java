/*
 * Robolectric tests of MainActivity's drawer, back navigation, billing updates and lifecycle. Each
 * test clears first run so the activity starts on the dashboard. select runs a drawer item and
 * idles so that the fragment swap or dialog is in place. current reads the fragment tagged
 * current_fragment. The billing store is reset after each test because its ownership outlasts a
 * test.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.dashboard.DashboardFragment;
import com.dradator.datasharing.dashboard.SettingsFragment;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetStore()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	private static void select(Activity activity, int id)
	{
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
		AppHost.idle(1000);
	}

	private static Object current(Activity activity)
	{
		return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("current_fragment");
	}

	@Test
	public void drawerActionsAndBackReturnToTheDashboard() throws Exception
	{
		AppPreferences.setFirstRun(app, false);
		Activity activity = AppHost.launch();
		assertEquals(View.GONE, activity.findViewById(R.id.purchased).getVisibility());

		select(activity, R.id.menu_share_app);
		// The share item goes through a chooser, so the send intent is the EXTRA_INTENT carried by
		// the started activity's intent.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));

		select(activity, R.id.menu_pro_version);
		assertEquals(app.getString(R.string.menu_pro_version_title),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// This dashboard instance is kept so the test can check, after going back, that it was
		// removed from the billing manager's listeners.
		Object dashboard = current(activity);
		select(activity, R.id.menu_settings);
		assertTrue(current(activity) instanceof SettingsFragment);
		activity.onBackPressed();
		AppHost.idle(1000);
		assertTrue(current(activity) instanceof DashboardFragment);
		// The dashboard left behind no longer listens for purchases
		Field listeners = BillingManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		// listeners is private in BillingManager, so it is read by reflection.
		assertFalse(((List<?>) listeners.get(((MainActivity) activity).getBillingManager())).contains(dashboard));

		BillingStore.setItemOwned("pro_version", true);
		((MainActivity) activity).getBillingManager().queryPurchases();
		// Once queryPurchases reports the item, the purchased mark shows and the pro version entry
		// leaves the drawer menu.
		AppHost.idle(10);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.purchased).getVisibility());
		assertNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_pro_version));
	}

	@Test
	public void recreatedActivityBindsTheServiceAgain()
	{
		AppPreferences.setFirstRun(app, false);
		// The service is created before the activity so that there is one to bind.
		AppHost.createService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.idle(1000);
		controller.recreate();
		AppHost.idle(1000);
		assertTrue(current(controller.get()) instanceof DashboardFragment);
		// After recreate, controller.get() returns the new activity, and its own tetherConnection
		// must be among the bound connections.
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(
				ReflectionHelpers.getField(controller.get(), "tetherConnection")));
	}

	@Test
	public void deviceWithoutMobileNetworkExitsWithAToast()
	{
		AppPreferences.setFirstRun(app, false);
		// Removing the mobile network info makes the activity finish as it starts and show the
		// unsupported feature toast.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.unsupported_feature), ShadowToast.getTextOfLatestToast());
	}
}
