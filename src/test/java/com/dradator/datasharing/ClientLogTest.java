package com.dradator.datasharing;

import static com.dradator.datasharing.DashboardTest.current;
import static com.dradator.datasharing.DashboardTest.launch;
import static com.dradator.datasharing.DashboardTest.press;
import static com.dradator.datasharing.DashboardTest.row;
import static com.dradator.datasharing.DashboardTest.text;
import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One device's log, opened from the dashboard's device list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ClientLogTest
{
	private static final String MAC = DashboardTest.MAC;

	@After
	public void tearDown()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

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

		Toolbar toolbar = log.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.mn_share_info, 0);
		Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		String csv = new String(Files.readAllBytes(new File(activity.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_16);
		assertTrue(csv, csv.startsWith("Name: phone\nIP address: 192.168.43.2\nMAC address: " + MAC + "\n"));
		assertEquals(2, csv.substring(csv.indexOf("\n\n") + 2).split("\n").length);
	}

	@Test
	public void deviceWithoutHostNameOpensItsLogWithoutShareForUnlicensed() throws Exception
	{
		Activity activity = launch(false);
		connect(activity, null);

		press(row(activity, ""), 5, 5, 50);
		assertTrue(current(activity) instanceof ClientLogFragment);
		View log = current(activity).getView();
		assertEquals("192.168.43.2", text(log, R.id.ip_address));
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
		AppHost.idle(1000);
		assertTrue(current(activity) instanceof DashboardFragment);
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(activity.getResources().getStringArray(R.array.stats_type_titles)[2], text(activity.getWindow().getDecorView(), R.id.stats_type));
	}
}
