/*
 * Checks what launching shows: the welcome wizard on a first run and the dashboard afterwards, the
 * USB button switching tethering on and off, and the unavailable dialog for an unsupported type.
 * Each test goes through AppHost.launch and idles the looper, since tethering changes settle over
 * simulated seconds.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.TetheringManager;
import android.support.v7.app.AlertDialog;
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
		// A fresh environment counts as a first run, so the chain ends on WelcomeActivity.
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
		// Five seconds after the first tap the manager counts one active interface, and after the
		// second tap none.
		assertEquals(1, manager.getActiveIfaces());

		activity.findViewById(R.id.fab_menu_usb).performClick();
		AppHost.idle(5000);
		assertEquals(0, manager.getActiveIfaces());
	}

	@Test
	public void unsupportedTypeShowsTheUnavailableMessage() throws Exception
	{
		// Only USB and Wi-Fi are supported, so the fab_menu_bt button's type is not among them.
		ShadowTetheringManager.setSupportedTypes(TetheringManager.TETHERING_USB, TetheringManager.TETHERING_WIFI);
		Activity activity = launchDashboard();

		// A finger's tap reaches only an enabled button
		DashboardTest.press(activity.findViewById(R.id.fab_menu_bt), 5, 5, 50);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView title = dialog.findViewById(R.id.alertTitle);
		assertEquals(activity.getString(R.string.tether_unavailable_title), title.getText().toString());
		// The positive button carries the tether-configuration title text.
		assertEquals(activity.getString(R.string.menu_tether_configuration_title), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	private static Activity launchDashboard() throws Exception
	{
		AppPreferences.setFirstRun(RuntimeEnvironment.getApplication(), false);
		Activity activity = AppHost.launch();
		// Five seconds of idling let the dashboard finish starting before tests tap it.
		AppHost.idle(5000);
		return activity;
	}
}
