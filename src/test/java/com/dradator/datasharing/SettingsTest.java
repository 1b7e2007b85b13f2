/*
 * Robolectric tests of the settings screen reached from the drawer. Each test opens it with
 * openSettingsFromTheDrawer and finds preference rows by title with row. It then works their
 * dialogs with choose and press, and checks both AppPreferences and the row summary. Dialogs are
 * read through ShadowDialog.getLatestDialog, so every action applies to the dialog opened last.
 * The backup test points Environment.DIR_ANDROID_DATA at a temporary directory. reset puts back
 * the value saved at construction and clears the license.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.dashboard.SettingsFragment;
import com.dradator.datasharing.providers.Event;
import com.hrules.horizontalnumberpicker.HorizontalNumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved before any test changes it, so that reset can restore it.
	 */
	private final File dataDirectory = Environment.getDataDirectory();
	private Activity activity;

	@After
	public void reset()
	{
		BillingStore.setItemOwned("pro_version", false);
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
	}

	private void openSettingsFromTheDrawer() throws Exception
	{
		AppPreferences.setFirstRun(app, false);
		activity = AppHost.launch();
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
		AppHost.idle(1000);
	}

	private static SettingsFragment settings(Activity activity)
	{
		return (SettingsFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("current_fragment");
	}

	/** The settings row titled with the given string, scrolled into view. */
	private View row(int title)
	{
		RecyclerView list = settings(activity).getListView();
		for (int position = 0; position < list.getAdapter().getItemCount(); position++)
		{
			// findViewHolderForAdapterPosition returns null for positions that are not laid out,
			// so each position is scrolled into view and idled first.
			list.scrollToPosition(position);
			AppHost.idle(10);
			View item = list.findViewHolderForAdapterPosition(position).itemView;
			if (((TextView) item.findViewById(android.R.id.title)).getText().toString().equals(app.getString(title)))
				return item;
		}
		// No row with that title fails the test, with the title text as the message.
		throw new AssertionError(app.getString(title));
	}

	private String summary(int title)
	{
		return ((TextView) row(title).findViewById(android.R.id.summary)).getText().toString();
	}

	private static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(int button)
	{
		dialog().getButton(button).performClick();
		AppHost.idle(10);
	}

	private void choose(int title, int... positions)
	{
		row(title).performClick();
		AppHost.idle(10);
		ListView list = dialog().getListView();
		// Each given position is clicked in turn, so a multi-choice list can get several ticks.
		// The positions index the list's visible children.
		for (int position : positions)
			list.performItemClick(list.getChildAt(position), position, position);
		// OK is pressed only when the dialog still shows it. This covers both lists that close on
		// a click and lists that wait for OK.
		if (dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown())
			press(AlertDialog.BUTTON_POSITIVE);
		AppHost.idle(10);
	}

	@Test
	public void freeSettingsAreStoredWhereTheAppReadsThemAndTheMenuAndThemeRestartWork() throws Exception
	{
		openSettingsFromTheDrawer();
		row(R.string.preferences_cycle_boundary).performClick();
		((HorizontalNumberPicker) dialog().findViewById(R.id.cycle_boundary_num)).getButtonPlusView().performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// One press of plus stores 2, and the row's summary follows.
		assertEquals(2, AppPreferences.getCycleBoundary(app));
		assertEquals("2", summary(R.string.preferences_cycle_boundary));

		choose(R.string.preferences_data_usage_mode, 0);
		assertEquals(0, AppPreferences.getDataUsageMode(app));
		assertEquals("Received data only", summary(R.string.preferences_data_usage_mode));

		shadowOf(activity).clickMenuItem(R.id.mn_others_wizard);
		Intent wizard = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), wizard.getComponent().getClassName());
		assertTrue(wizard.getBooleanExtra("skip_button", false));

		row(R.string.preferences_app_dark_theme).performClick();
		assertTrue(AppPreferences.isAppDarkTheme(app));
		Intent restart = shadowOf(app).getNextStartedActivity();
		// The theme change restarts with FLAG_ACTIVITY_CLEAR_TOP as its only flag. Building
		// MainActivity from that intent must bring the settings screen back.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
		Activity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		AppHost.idle(1000);
		assertNotNull(settings(restarted));
	}

	@Test
	public void premiumOptionsStayBlockedUntilTheStoreReportsThePurchase() throws Exception
	{
		openSettingsFromTheDrawer();
		assertFalse(row(R.string.preferences_limits_stop).isEnabled());
		// Before the purchase, the stop option is disabled and its summary says it is blocked.
		assertEquals(app.getString(R.string.blocked_feature), summary(R.string.preferences_limits_stop));

		BillingStore.setItemOwned("pro_version", true);
		((MainActivity) activity).getBillingManager().queryPurchases();
		// queryPurchases alone enables the row, without reopening the screen.
		assertTrue(row(R.string.preferences_limits_stop).isEnabled());
		assertEquals("Only notify", summary(R.string.preferences_limits_stop));
		// The day cycle option stays disabled while the stop type shows Only notify.
		assertFalse(row(R.string.preferences_limits_stop_day_cycle).isEnabled());

		choose(R.string.preferences_limits_stop, 1);
		// List position 1 stores 0, so positions and stored values differ here.
		assertEquals(0, AppPreferences.getLimitsStopType(app));
		assertEquals("Stop sharing", summary(R.string.preferences_limits_stop));
		assertTrue(row(R.string.preferences_limits_stop_day_cycle).isEnabled());

		choose(R.string.preferences_boot_interfaces, 0, 2);
		// Positions 0 and 2 are stored as the flags 1 and 4, together 5, and summarized as
		// USB,Bluetooth.
		assertEquals(1 | 4, AppPreferences.getBootInterfaces(app));
		assertEquals("USB,Bluetooth", summary(R.string.preferences_boot_interfaces));
	}

	@Test
	public void backupThenClearThenRestoreBringsTheStatisticsBack() throws Exception
	{
		// The backup reads the database under <data>/data/<package>, the app's data directory on a
		// phone; Robolectric keeps that directory elsewhere, so it is linked in.
		File data = Files.createTempDirectory("data").toFile();
		new File(data, "data").mkdir();
		Files.createSymbolicLink(new File(data, "data/" + app.getPackageName()).toPath(), new File(app.getApplicationInfo().dataDir).toPath());
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
		openSettingsFromTheDrawer();
		// One event of type 2, so the restore has something to bring back.
		Event.add(app, 2, "phone");

		row(R.string.preferences_backup_create).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// The permission result is delivered by hand with two grant entries, 0 being
		// PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0, 0 });
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup saved"));

		row(R.string.preferences_clear_stats).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// The range from the epoch to Long.MAX_VALUE covers every stored event, so an empty result
		// means all were cleared.
		assertTrue(Event.getRange(app, new Date(0), new Date(Long.MAX_VALUE)).isEmpty());

		row(R.string.preferences_backup_restore).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("phone", Event.getRange(app, new Date(0), new Date(Long.MAX_VALUE)).get(0).message);
	}
}
