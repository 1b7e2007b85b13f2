/*
 * Robolectric tests of the first-run wizard, an AppIntro activity with seven slides. Slide
 * controls are reached through each slide fragment's view, and the pager buttons by resource name.
 * Bars are set with touch, a bare down and up at a share of their width. With a license, the
 * choices on the slides land in AppPreferences and done hands over to MainActivity. Without one,
 * the paid controls are blocked and skip only closes.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.BillingStore;
import com.github.paolorotolo.appintro.AppIntroBase;
import com.hrules.horizontalnumberpicker.HorizontalNumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetStore()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	private static View slide(AppIntroBase wizard, int index)
	{
		return wizard.getSlides().get(index).getView();
	}

	private static View button(AppIntroBase wizard, String name)
	{
		// The pager buttons' ids are looked up by name in the app's package, where the library's
		// resources are merged.
		return wizard.findViewById(wizard.getResources().getIdentifier(name, "id", wizard.getPackageName()));
	}

	/** A tap at the given share of the bar's width. */
	private static void touch(View bar, float share)
	{
		float x = bar.getWidth() * share;
		// A down and an up at the same spot, 10 ms apart in event time, near the top of the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 1, 0));
	}

	@Test
	public void licensedFirstRunSetsEachSlideAndDoneOpensTheDashboard() throws Exception
	{
		BillingStore.setItemOwned("pro_version", true);
		// First run is left as the test starts, so AppHost.launch comes up on the wizard.
		AppIntroBase wizard = (AppIntroBase) AppHost.launch();
		assertEquals(7, wizard.getSlides().size());
		assertEquals(View.GONE, slide(wizard, 1).findViewById(R.id.blocked_features).getVisibility());

		slide(wizard, 1).findViewById(R.id.welcome_data_usage_limit_toggle).performClick();
		touch(slide(wizard, 1).findViewById(R.id.welcome_data_usage_limit), 0.5f);
		slide(wizard, 3).findViewById(R.id.welcome_time_limit_toggle).performClick();
		touch(slide(wizard, 3).findViewById(R.id.welcome_time_limit), 1);
		((HorizontalNumberPicker) slide(wizard, 3).findViewById(R.id.welcome_cycle_boundary)).getButtonPlusView().performClick();
		touch(slide(wizard, 4).findViewById(R.id.welcome_disconnect_time), 0.5f);
		slide(wizard, 4).findViewById(R.id.welcome_stop_sharing_2).performClick();
		slide(wizard, 5).findViewById(R.id.welcome_notification_disconnect).performClick();
		assertTrue(AppPreferences.isDataUsageLimitEnabled(app, 0));
		// The half-width tap stores 150 × 10485760 bytes, which is 1500 MiB.
		assertEquals(150 * 10485760L, AppPreferences.getDataUsageLimit(app, 0));
		assertTrue(AppPreferences.isTimerLimitEnabled(app, 2));
		// The full-width tap stores 596 hours in milliseconds.
		assertEquals(596 * 3600000L, AppPreferences.getTimerLimit(app, 2));
		assertEquals(2, AppPreferences.getCycleBoundary(app));
		// The half-width tap stores 12 × 300000 ms, which is one hour.
		assertEquals(12 * 300000L, AppPreferences.getDisconnectTime(app));
		assertEquals(1, AppPreferences.getLimitsStopType(app));
		assertFalse(AppPreferences.isNotifyDisconnect(app));

		// Each next click moves the pager by one page, up to index 6, the last of the seven.
		for (int page = 1; page < 7; page++)
		{
			button(wizard, "next").performClick();
			AppHost.idle(1000);
			assertEquals(page, wizard.getPager().getCurrentItem());
		}
		button(wizard, "done").performClick();
		// Done finishes the wizard, clears first run and starts MainActivity.
		assertTrue(wizard.isFinishing());
		assertFalse(AppPreferences.isFirstRun(app));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unlicensedWizardFromSettingsBlocksThePaidSlidesAndSkipOnlyCloses()
	{
		Intent intent = new Intent(app, WelcomeActivity.class).putExtra("skip_button", true);
		AppIntroBase wizard = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		for (int index = 1; index < 6; index++)
			assertEquals(View.VISIBLE, slide(wizard, index).findViewById(R.id.blocked_features).getVisibility());
		assertFalse(slide(wizard, 1).findViewById(R.id.welcome_time_limit_toggle).isEnabled());
		assertFalse(slide(wizard, 4).findViewById(R.id.welcome_disconnect_time).isEnabled());
		assertFalse(slide(wizard, 5).findViewById(R.id.welcome_notification_limits).isEnabled());

		button(wizard, "skip").performClick();
		assertTrue(wizard.isFinishing());
		// Skip only closes: first run stays set and no activity is started.
		assertTrue(AppPreferences.isFirstRun(app));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
