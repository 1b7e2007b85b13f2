/*
 * Checks the per-device log opened by pressing a device's row on the dashboard: its name,
 * addresses, connection list, CSV sharing, the licence-dependent menu and the way back. Clients
 * are plugged and unplugged through ShadowTetheringManager, and idling the main looper lets the
 * dashboard pick them up. share reads back the CSV handed to the system chooser, returning null
 * when no chooser was started.
 */
package com.dradator.datasharing;

import static com.dradator.datasharing.DashboardTest.current;
import static com.dradator.datasharing.DashboardTest.launch;
import static com.dradator.datasharing.DashboardTest.press;
import static com.dradator.datasharing.DashboardTest.row;
import static com.dradator.datasharing.DashboardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.TetheringManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.dashboard.ClientLogFragment;
import com.dradator.datasharing.dashboard.DashboardFragment;
import com.dradator.datasharing.stubs.ShadowTetheringManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** One device's log, opened from the dashboard's device list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ClientLogTest
{
	private static final String MAC = DashboardTest.MAC;

	@After
	public void tearDown()
	{
		// Clears pro_version ownership in BillingStore so no licence state carries into the next
		// test.
		BillingStore.setItemOwned("pro_version", false);
	}

	/**
	 * Turns Wi-Fi tethering on, then plugs one client at a fixed address; hostName may be null,
	 * which leaves the row's name empty.
	 */
	private static void connect(Activity activity, String hostName) throws Exception
	{
		activity.findViewById(R.id.fab_menu_wifi).performClick();
		AppHost.idle(3000);
		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, MAC, "192.168.43.2", hostName);
		AppHost.idle(6000);
	}

	@Test
	public void deviceLogShowsTheDeviceAndItsConnectionsAndSharesThem() throws Exception
	{
		Activity activity = launch(true);
		connect(activity, "phone");
		Thread.sleep(5); // events are stamped by the wall clock
		ShadowTetheringManager.unplugClient(MAC);
		AppHost.idle(6000);
		Thread.sleep(5);
		// Plugging the same MAC again opens a second connection, so the log holds two entries and
		// the first is still open.
		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, MAC, "192.168.43.2", "phone");
		AppHost.idle(6000);

		press(row(activity, "phone"), 5, 5, 50);
		View log = current(activity).getView();
		assertEquals("phone", text(log, R.id.name));
		assertEquals("192.168.43.2", text(log, R.id.ip_address));
		assertEquals(MAC, text(log, R.id.mac_address));
		RecyclerView events = log.findViewById(R.id.events);
		assertEquals(2, events.getAdapter().getItemCount());
		assertEquals(activity.getString(R.string.client_log_active), text(events.getChildAt(0), R.id.duration));

		String csv = share(activity);
		assertTrue(csv, csv.startsWith("Name: phone\nIP address: 192.168.43.2\nMAC address: " + MAC + "\n"));
		// The CSV has header lines, a blank line, then one line per connection; counting lines
		// after the first "\n\n" gives 2 here.
		assertEquals(2, csv.substring(csv.indexOf("\n\n") + 2).split("\n").length);

		// Another device's log shares nothing of the last one before its own sessions have loaded
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is now collected instead of run, holding back the tablet log's loading
		// until the runnables are called by hand.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		activity.onBackPressed();
		AppHost.idle(1000);
		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, "11:22:33:44:55:66", "192.168.43.3", "tablet");
		AppHost.idle(6000);
		press(row(activity, "tablet"), 5, 5, 50);
		// While those loads wait, share finds no chooser, so nothing of the phone's log is handed
		// on.
		assertNull(share(activity));
		loads.forEach(Runnable::run);
		AppHost.idle(10);
		csv = share(activity);
		assertTrue(csv, csv.startsWith("Name: tablet\n"));
		// The tablet has a single connection, so one line follows the header.
		assertEquals(1, csv.substring(csv.indexOf("\n\n") + 2).split("\n").length);
	}

	/** Taps share in the log's menu and returns the CSV handed to the chooser, or null when none was. */
	private static String share(Activity activity) throws Exception
	{
		((Toolbar) current(activity).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mn_share_info, 0);
		Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		// Other started activities are skipped until a chooser appears or none remain.
		while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		if (chooser == null)
			return null;
		Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's last segment names the file in the cache dir, read back as UTF-16.
		return new String(Files.readAllBytes(new File(activity.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_16);
	}

	@Test
	public void deviceWithoutHostNameOpensItsLogWithoutShareForUnlicensed() throws Exception
	{
		Activity activity = launch(false);
		connect(activity, null);

		// With no host name the row is found by its empty name text.
		press(row(activity, ""), 5, 5, 50);
		assertTrue(current(activity) instanceof ClientLogFragment);
		View log = current(activity).getView();
		assertEquals("192.168.43.2", text(log, R.id.ip_address));
		// launch(false) gives an empty toolbar menu, so no share item is offered.
		assertEquals(0, ((Toolbar) log.findViewById(R.id.toolbar)).getMenu().size());
	}

	@Test
	public void backFromTheLogReturnsToTheDashboardPageItLeft() throws Exception
	{
		Activity activity = launch(false);
		connect(activity, "phone");
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2, false);

		press(row(activity, "phone"), 5, 5, 50);
		((Toolbar) current(activity).getView().findViewById(R.id.toolbar)).getChildAt(0).performClick();
		// The toolbar's first child is clicked; a second of idling lets the dashboard come back.
		AppHost.idle(1000);
		assertTrue(current(activity) instanceof DashboardFragment);
		// The dashboard returns on page 2 with the matching entry of stats_type_titles as its
		// heading.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(activity.getResources().getStringArray(R.array.stats_type_titles)[2], text(activity.getWindow().getDecorView(), R.id.stats_type));
	}
}
