/*
 * Checks the activity log screen after a real Wi-Fi session: totals, the shared CSV, the expanding
 * day panel with its rows, and toolbar menus that depend on licence and SIM count. Every test
 * builds the same history through sessionThenLog, which plugs a client through
 * ShadowTetheringManager, adds traffic, unplugs it, turns Wi-Fi off and opens the log from the
 * dashboard's wheel. Timing comes from idling the main looper, while event order also needs real
 * wall-clock gaps.
 */
package com.dradator.datasharing;

import static com.dradator.datasharing.DashboardTest.current;
import static com.dradator.datasharing.DashboardTest.frames;
import static com.dradator.datasharing.DashboardTest.launch;
import static com.dradator.datasharing.DashboardTest.page;
import static com.dradator.datasharing.DashboardTest.press;
import static com.dradator.datasharing.DashboardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.TetheringManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.dashboard.ActivityLogFragment;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.stubs.ShadowTetheringManager;
import com.dradator.datasharing.ui.DayEventsLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/** The activity log, reached by tapping the dashboard's wheel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ActivityLogTest
{
	/**
	 * Clears the pro_version ownership in BillingStore so that no test's licence state carries
	 * into the next.
	 */
	@After
	public void tearDown()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	/** A Wi-Fi session with a device and traffic, then the activity log. */
	private static View sessionThenLog(Activity activity) throws Exception
	{
		activity.findViewById(R.id.fab_menu_wifi).performClick();
		AppHost.idle(3000);
		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, DashboardTest.MAC, "192.168.43.2", "phone");
		// The expected figures trace from these bytes in 1024-based megabytes: 3,000,000 /
		// 1,048,576 gives 2.86, 1,000,000 gives 0.95, and their 4,000,000 sum gives 3.81.
		ShadowTetheringManager.addTraffic("wlan1", 3_000_000, 10, 1_000_000, 4);
		AppHost.idle(6000);
		ShadowTetheringManager.unplugClient(DashboardTest.MAC);
		AppHost.idle(6000);
		Thread.sleep(5); // events are stamped by the wall clock
		// Tapping the Wi-Fi button again turns tethering off, as the USB button does in
		// AppLaunchTest.
		activity.findViewById(R.id.fab_menu_wifi).performClick();
		AppHost.idle(3000);
		page(activity, 0).getView().findViewById(R.id.wheel).performClick();
		frames(activity.getWindow().getDecorView(), 1500);
		assertTrue(current(activity) instanceof ActivityLogFragment);
		return current(activity).getView();
	}

	@Test
	public void logShowsTheDayAndItsEventsAndSharesTheCsv() throws Exception
	{
		Activity activity = launch(true);
		View log = sessionThenLog(activity);
		assertEquals("3.81MB", text(log, R.id.data_usage) + text(log, R.id.data_usage_units));
		assertEquals("2.86", text(log, R.id.rx_data_usage));

		((Toolbar) log.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mn_share_info, 0);
		Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
		Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's last segment names a file in the app's cache dir; the CSV there is
		// UTF-16 and ends with the received, sent and total figures.
		String csv = new String(Files.readAllBytes(new File(activity.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_16);
		assertTrue(csv, csv.endsWith(";2.86 MB;0.95 MB;3.81 MB"));

		DayEventsLayout panel = log.findViewById(R.id.day_events);
		View header = log.findViewById(R.id.header);
		// y is the panel height minus half the header height, e.g. 600 - 40 for a 600 px panel
		// with an 80 px header, so the 300 ms press lands on the bottom strip.
		press(panel, 50, panel.getHeight() - header.getHeight() / 2f, 300);
		frames(activity.getWindow().getDecorView(), 1000);
		assertTrue(panel.isExpanded());
		RecyclerView events = log.findViewById(R.id.events);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < events.getChildCount(); i++)
		{
			View item = events.getChildAt(i);
			// Session rows and plain event rows share a layout; the visible session_item picks
			// which text view holds the row's label.
			boolean session = item.findViewById(R.id.session_item).getVisibility() == View.VISIBLE;
			shown.add(text(item, session ? R.id.session_desc : R.id.event_desc));
		}
		String[] names = activity.getResources().getStringArray(R.array.tether_events_descriptions);
		assertEquals(List.of(names[0], "phone", "phone", names[1]), shown);
		assertEquals("2.86 MB", text(events.getChildAt(3), R.id.session_stats_rx));

		// Back first collapses the expanded panel and leaves the log fragment in place.
		activity.onBackPressed();
		frames(activity.getWindow().getDecorView(), 1000);
		assertTrue(!panel.isExpanded() && current(activity) instanceof ActivityLogFragment);
	}

	@Test
	public void leadingStopWithStatsOverTwoDaysIsDropped() throws Exception
	{
		// The day starts with the stop of a session begun days before, its stats, then more stats
		Application app = RuntimeEnvironment.getApplication();
		Event.add(app, 1, "{\"sub_id\":1}");
		// Five-millisecond gaps give the seeded events distinct, ordered stamps.
		Thread.sleep(5);
		// 172800001 ms is one millisecond past two days of 86,400,000 ms; the later 1000 ms stats
		// entry follows it.
		Event.add(app, 4, "{\"rx\":0,\"tx\":0,\"time\":172800001}");
		Thread.sleep(5);
		Event.add(app, 4, "{\"rx\":0,\"tx\":0,\"time\":1000}");
		View log = sessionThenLog(launch(true));
		((DayEventsLayout) log.findViewById(R.id.day_events)).expand();
		frames(log, 1000);
		// Four is the count from the session alone, so the three seeded events add no rows.
		assertEquals(4, ((RecyclerView) log.findViewById(R.id.events)).getAdapter().getItemCount());
	}

	@Test
	public void unlicensedUserGetsNoShareNorSimMenu() throws Exception
	{
		// The multi-SIM property is set, so only the licence keeps the menu empty.
		ShadowSystemProperties.override("persist.radio.multisim.config", "dsds");
		View log = sessionThenLog(launch(false));
		assertEquals(0, ((Toolbar) log.findViewById(R.id.toolbar)).getMenu().size());
	}

	@Test
	public void licensedMultiSimUserPicksTheSimCard() throws Exception
	{
		ShadowSystemProperties.override("persist.radio.multisim.config", "dsds");
		Activity activity = launch(true);
		View log = sessionThenLog(activity);
		((Toolbar) log.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mn_sim, 0);
		ListView sims = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		// Three entries are offered; the click picks position 2, which is then stored as the
		// preferred card, after which the log shows 0 usage.
		assertEquals(3, sims.getCount());
		sims.performItemClick(sims.getChildAt(2), 2, 2);
		frames(activity.getWindow().getDecorView(), 1000);
		assertEquals(2, AppPreferences.getPreferredSimCard(activity));
		assertEquals("0", text(log, R.id.data_usage));
	}
}
