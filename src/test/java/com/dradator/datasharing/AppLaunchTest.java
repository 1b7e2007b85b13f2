package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.TetheringManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dradator.datasharing.dashboard.DashboardFragment;
import com.dradator.datasharing.stubs.ShadowTetheringManager;
import com.dradator.datasharing.tether.TetherManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest
{
	@Test
	public void firstRunShowsTheWizardAndALaterRunTheDashboard() throws Exception
	{
		assertEquals(WelcomeActivity.class, AppHost.launch().getClass());

		AppPreferences.setFirstRun(RuntimeEnvironment.getApplication(), false);
		Activity activity = AppHost.launch();
		assertEquals(MainActivity.class, activity.getClass());
		assertTrue(((AppCompatActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("current_fragment") instanceof DashboardFragment);
	}

	@Test
	public void dashboardFabStartsAndStopsUsbTethering() throws Exception
	{
		Activity activity = launchDashboard();
		TetherManager manager = TetherManager.getInstance(activity);

		activity.findViewById(R.id.fab_menu_usb).performClick();
		AppHost.idle(5000);
		assertEquals(1, manager.getActiveIfaces());

		activity.findViewById(R.id.fab_menu_usb).performClick();
		AppHost.idle(5000);
		assertEquals(0, manager.getActiveIfaces());
	}

	@Test
	public void unsupportedTypeShowsTheUnavailableMessage() throws Exception
	{
		ShadowTetheringManager.setSupportedTypes(TetheringManager.TETHERING_USB, TetheringManager.TETHERING_WIFI);
		Activity activity = launchDashboard();

		activity.findViewById(R.id.fab_menu_bt).performClick();
		AppHost.idle(1000);
		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
		assertEquals(activity.getString(R.string.tether_unavailable_title), title.getText().toString());
	}

	private static Activity launchDashboard() throws Exception
	{
		AppPreferences.setFirstRun(RuntimeEnvironment.getApplication(), false);
		Activity activity = AppHost.launch();
		AppHost.idle(5000);
		return activity;
	}
}
