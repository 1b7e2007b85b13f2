/*
 * Robolectric tests of the dashboard on a tall 400x1200 dp screen. Each test starts the app
 * through AppHost, adds clients and traffic through ShadowTetheringManager, then reads what the
 * data usage pages, device rows and session list show. The static helpers form a driver that the
 * other screen tests share. launch prepares preferences and the billing store and comes up on the
 * dashboard. frames, press and swipe mix synthetic touches and draws with AppHost.idle, so every
 * helper leaves the looper settled and callers can assert right away. BillingStore ownership is
 * static, so each test resets it afterwards.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.TetheringManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.dashboard.DashboardFragment;
import com.dradator.datasharing.dashboard.DataUsageFragment;
import com.dradator.datasharing.providers.ClientStat;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.stubs.ShadowTetheringManager;
import com.dradator.datasharing.tether.TetherEventsCallback;
import com.dradator.datasharing.ui.LastSessionsAdapter;
import com.dradator.datasharing.ui.LimitsGraphView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard; its static helpers drive the screens as a finger would for the other screen tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DashboardTest
{
	/**
	 * The client MAC, shared with WidgetTest. ClientStat records are looked up by it after a
	 * rename or a hide.
	 */
	static final String MAC = "aa:bb:cc:dd:ee:01";

	/**
	 * BillingStore.setItemOwned keeps its value from one test to the next in the same process, so
	 * the license is cleared here; otherwise the next launch would start licensed.
	 */
	@After
	public void tearDown()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	/** The app on its dashboard, help already seen. */
	static Activity launch(boolean licensed) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Set before AppHost.launch. With first run left set, launch comes up on the welcome
		// wizard instead, as WelcomeActivityTest relies on.
		AppPreferences.setFirstRun(app, false);
		AppPreferences.setDashboardClingShown(app);
		// Set before launch so the screens are built with this license state. A later change needs
		// an explicit queryPurchases, as the limits test does.
		BillingStore.setItemOwned("pro_version", licensed);
		// FileProvider keeps the paths of the first application it served; each test has its own
		Field paths = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so it is opened by reflection and read with a null
		// receiver.
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
		Activity activity = AppHost.launch();
		// Five seconds of looper time let the dashboard finish its first loads before callers look
		// for pages and rows.
		AppHost.idle(5000);
		return activity;
	}

	static Fragment current(Activity activity)
	{
		return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("current_fragment");
	}

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Lets time pass while the screen draws v, so animations and background loads finish. */
	static void frames(View v, int millis) throws Exception
	{
		// Bitmap.createBitmap rejects a zero width or height, so a view that is not laid out yet
		// still gets a 1x1 canvas.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
		// Each pass advances 20 ms of looper time, so millis / 20 passes cover about millis in
		// all. For example, 1000 gives 50 passes, and any value under 20 gives none.
		for (int i = 0; i < millis / 20; i++)
		{
			Thread.sleep(2);
			AppHost.idle(20);
			v.draw(canvas);
		}
	}

	/** A finger down on v at (x, y), held for holdMillis (moving a little), then up. */
	static void press(View v, float x, float y, long holdMillis) throws Exception
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Real time is capped at 150 ms while looper time advances by the full holdMillis. A 1000
		// ms hold therefore costs at most 150 ms of waiting.
		Thread.sleep(Math.min(holdMillis, 150));
		AppHost.idle(holdMillis);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 2, 0));
		frames(v, 1200);
	}

	/** A finger drawn dy pixels up or down over v. */
	static void swipe(View v, int dy) throws Exception
	{
		long t = SystemClock.uptimeMillis();
		// The finger starts 10 px from the edge it moves away from, so the whole stroke stays
		// inside v. For example, dy = -600 on a view 800 px tall starts at y 790 and ends at 190.
		float y = dy < 0 ? v.getHeight() - 10 : 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y + dy * i / 10f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y + dy, 0));
		frames(v, 1000);
	}

	/** The device row showing that name, or null. */
	static View row(Activity activity, String name)
	{
		// Only children that are currently laid out are searched, so a row scrolled off screen
		// returns null, the same as a missing one.
		RecyclerView devices = activity.findViewById(R.id.devices);
		for (int i = 0; i < devices.getChildCount(); i++)
		{
			TextView label = devices.getChildAt(i).findViewById(R.id.name);
			if (label != null && label.getText().toString().equals(name))
				return devices.getChildAt(i);
		}
		return null;
	}

	static void chooseFromContextMenu(String title)
	{
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Every item with a matching title is clicked, because the loop does not stop at the first
		// match. With no match nothing is clicked, and the idle still runs.
		for (int i = 0; i < list.getCount(); i++)
			if (((MenuItem) list.getItemAtPosition(i)).getTitle().toString().equals(title))
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		AppHost.idle(1000);
	}

	static Fragment page(Activity activity, int type)
	{
		// The data usage pages are child fragments of the dashboard, told apart by their type
		// field. The tests use types 0 and 1, and limits are stored per type.
		for (Fragment f : ((DashboardFragment) current(activity)).getChildFragmentManager().getFragments())
			if (f instanceof DataUsageFragment && ((DataUsageFragment) f).type == type)
				return f;
		return null;
	}

	static void okDialog(Activity activity, DialogFragment dialog) throws Exception
	{
		((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drawing the whole window for a second lets the dialog close, and lets what its button
		// saved appear, before callers assert.
		frames(activity.getWindow().getDecorView(), 1000);
	}

	@Test
	public void dashboardShowsTheSessionItsDeviceAndRenamesIt() throws Exception
	{
		// Only first run is cleared, unlike in launch, so the dashboard help dialog appears and is
		// walked through here.
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.setFirstRun(app, false);
		Activity activity = AppHost.launch();
		DialogFragment help = (DialogFragment) ((DashboardFragment) current(activity)).getChildFragmentManager().findFragmentByTag("dialog");
		help.getDialog().findViewById(R.id.button_next_help).performClick();
		help.getDialog().findViewById(R.id.button_exit_help).performClick();
		assertTrue(AppPreferences.isDashboardClingShown(app));

		activity.findViewById(R.id.fab_menu_usb).performClick();
		AppHost.idle(3000);
		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_USB, MAC, "192.168.42.2", "laptop");
		// Traffic on the USB interface rndis0: 3,000,000 bytes received and 1,000,000 sent. The
		// day page shows them as 3,000,000 / 1,048,576 ≈ 2.86MB and 1,000,000 / 1,048,576 ≈
		// 0.95MB.
		ShadowTetheringManager.addTraffic("rndis0", 3_000_000, 10, 1_000_000, 4);
		AppHost.idle(6000);
		View day = page(activity, 1).getView();
		assertEquals("2.86MB", text(day, R.id.rx_data) + text(day, R.id.rx_data_unit));
		assertEquals("0.95MB", text(day, R.id.tx_data) + text(day, R.id.tx_data_unit));

		View laptop = row(activity, "laptop");
		press(laptop, 5, 5, 1000);
		chooseFromContextMenu(activity.getString(R.string.menu_client_name));
		DialogFragment rename = (DialogFragment) ((DashboardFragment) current(activity)).getChildFragmentManager().findFragmentByTag("display_name");
		((TextView) rename.getDialog().findViewById(R.id.display_name)).setText("Work laptop");
		okDialog(activity, rename);
		assertEquals("Work laptop", ClientStat.getByMac(activity, MAC).displayName);
		assertTrue(row(activity, "Work laptop") != null);

		// A second press of the USB button toggles sharing off, which closes the session shown
		// below.
		activity.findViewById(R.id.fab_menu_usb).performClick();
		AppHost.idle(3000);
		RecyclerView sessions = activity.findViewById(R.id.last_sessions);
		assertEquals(2, sessions.getAdapter().getItemCount());
		// The session total is received plus sent: 4,000,000 / 1,048,576 ≈ 3.81. Here the unit
		// sits in the same text, after a space.
		assertEquals("3.81 MB", text(sessions.getChildAt(1), R.id.session_data));

		// The last sessions pulled up over the wheel, then down again
		swipe(sessions, -600);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.last_sessions_title).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.stats_type).getVisibility());
		swipe(sessions, 600);
		assertEquals(View.GONE, activity.findViewById(R.id.last_sessions_title).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stats_type).getVisibility());
	}

	@Test
	public void hiddenDeviceLeavesTheList() throws Exception
	{
		Activity activity = launch(false);
		activity.findViewById(R.id.fab_menu_wifi).performClick();
		AppHost.idle(3000);
		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_WIFI, MAC, "192.168.43.2", "tablet");
		AppHost.idle(6000);
		// The client leaves before it is hidden, so the row being hidden belongs to a device that
		// is no longer connected.
		ShadowTetheringManager.unplugClient(MAC);
		AppHost.idle(6000);

		press(row(activity, "tablet"), 5, 5, 1000);
		chooseFromContextMenu(activity.getString(R.string.menu_client_hide));
		assertTrue(ClientStat.getByMac(activity, MAC).hidden);
		assertNull(row(activity, "tablet"));
	}

	@Test
	public void limitsNeedTheLicenseAndAreStoredPerType() throws Exception
	{
		Activity activity = launch(false);
		View day = page(activity, 1).getView();
		day.findViewById(R.id.data_usage_limit_toggle).performClick();
		AppHost.idle(500);
		// Without the license the toggle stays off and nothing is stored for type 1. The pro
		// version dialog opens instead.
		assertFalse(((ToggleButton) day.findViewById(R.id.data_usage_limit_toggle)).isChecked());
		assertFalse(AppPreferences.isDataUsageLimitEnabled(activity, 1));
		assertEquals(activity.getString(R.string.menu_pro_version_title),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// Owning the item is not enough by itself: queryPurchases makes the billing manager report
		// it before the toggle is pressed again.
		BillingStore.setItemOwned("pro_version", true);
		((MainActivity) activity).getBillingManager().queryPurchases();
		AppHost.idle(100);
		day.findViewById(R.id.data_usage_limit_toggle).performClick();
		assertTrue(AppPreferences.isDataUsageLimitEnabled(activity, 1));
		assertFalse(AppPreferences.isDataUsageLimitEnabled(activity, 0));

		long sessionLimit = AppPreferences.getDataUsageLimit(activity, 0);
		day.findViewById(R.id.data_usage_limit_edit).performClick();
		AppHost.idle(500);
		DialogFragment dialog = (DialogFragment) page(activity, 1).getChildFragmentManager().findFragmentByTag("limits");
		View bar = dialog.getDialog().findViewById(R.id.limit);
		// A short tap at the middle of the limit bar. The asserts below show that it stores 5000
		// MiB for type 1 only.
		press(bar, bar.getWidth() / 2f, 5, 50);
		okDialog(activity, dialog);
		assertEquals(5000L * 1024 * 1024, AppPreferences.getDataUsageLimit(activity, 1));
		assertEquals(sessionLimit, AppPreferences.getDataUsageLimit(activity, 0));
		// 5000 MiB is shown as 5000 / 1024 ≈ 4.88 GB.
		assertEquals("4.88 GB", text(day, R.id.data_usage_limit));
	}

	@Test
	public void sessionStoredWithoutItsLengthShowsNone() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Event.add(app, 4, "{\"rx\":1000,\"tx\":500,\"time\":60000}");
		Activity activity = launch(false);
		RecyclerView sessions = activity.findViewById(R.id.last_sessions);
		// The stored time key gives the older session's row a non-empty length.
		assertFalse(text(sessions.getChildAt(1), R.id.session_length_time).isEmpty());

		// A newer session without a time key takes over the row that showed the older one
		Thread.sleep(5);
		Event.add(app, 4, "{\"rx\":2000,\"tx\":500}");
		((LastSessionsAdapter) sessions.getAdapter()).reload();
		frames(sessions, 100);
		// Without a time key the length text is empty rather than zero.
		assertEquals("", text(sessions.getChildAt(1), R.id.session_length_time));
	}

	@Test
	public void wheelTakesProgressAfterItsAnimatorIsReleased() throws Exception
	{
		Activity activity = launch(false);
		LimitsGraphView wheel = page(activity, 0).getView().findViewById(R.id.wheel);
		// The run is posted to the next frame, which comes after the release; nothing throws
		wheel.setProgress((byte) 50, (byte) 20, true);
		wheel.setAnimate(false);
		frames(wheel, 100);
		// With animation off, both later calls must still be accepted, including one that asks for
		// animation. The test passes when no exception escapes the frames.
		wheel.setProgress((byte) 60, (byte) 30, false);
		wheel.setProgress((byte) 70, (byte) 40, true);
		frames(wheel, 100);
	}

	@Test
	public void simChangeFromTheBinderThreadIsShownOnTheMainThread() throws Exception
	{
		Activity activity = launch(false);
		Field field = DashboardFragment.class.getDeclaredField("tetherCallback");
		field.setAccessible(true);
		TetherEventsCallback callback = (TetherEventsCallback) field.get(current(activity));
		ImageView sim = activity.findViewById(R.id.sim_card);
		Drawable shown = sim.getDrawable();
		// The service's callbacks come on a binder thread; the icon changes on the main thread only
		Thread binder = new Thread(() -> {
			try
			{
				// onStateChanged declares RemoteException, which a Runnable cannot throw, so it is
				// wrapped here.
				callback.onStateChanged(2, 2);
			}
			catch (RemoteException e)
			{
				throw new AssertionError(e);
			}
		});
		binder.start();
		binder.join();
		assertSame(shown, sim.getDrawable());
		// The change posted from the binder thread reaches the icon only once the main looper
		// runs.
		AppHost.idle(100);
		assertNotSame(shown, sim.getDrawable());
	}
}
