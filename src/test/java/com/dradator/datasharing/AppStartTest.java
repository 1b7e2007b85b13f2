/*
 * Checks the work done at application start: a low-importance notification channel, a
 * TetherService alarm one day ahead, and a rooted-device report that happens only once. Build.TAGS
 * is a static field the test rewrites, so its value is saved with the instance and put back after
 * the test.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Build;

import com.dradator.datasharing.tether.TetherService;
import com.dradator.datasharing.util.AndroidHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	private final String tags = Build.TAGS;

	@After
	public void restoreTags()
	{
		ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
	}

	@Test
	public void startMakesTheChannelAndTimeSyncAndReportsARootedDeviceOnce()
	{
		// Robolectric has run DataSharingApplication.onCreate as Android does at process start
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals(NotificationManager.IMPORTANCE_LOW,
				notifications.getNotificationChannel(app.getString(R.string.app_name)).getImportance());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(AndroidHelper.getDateDaysFromNow(1).getTime(), alarm.getTriggerAtMs());
		assertEquals(TetherService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// At the first start nothing has been reported as rooted.
		assertFalse(AppPreferences.isRootDeviceNotified(app));

		// later process starts on a test-keys build
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "release,test-keys");
		app.onCreate();
		app.onCreate();
		assertTrue(AppPreferences.isRootDeviceNotified(app));
		// Two starts on a rooted build leave one log under "Answers", so the notified flag stops a
		// second report.
		assertEquals(1, ShadowLog.getLogsForTag("Answers").size());

		// vibrate turned on takes effect at the next start
		AppPreferences.setVibrate(app, true);
		app.onCreate();
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel(
				DataSharingApplication.getNotificationChannelId(app)).getImportance());
		// Still one channel after the vibrate change, so the new-importance channel takes the old
		// one's place rather than adding a second.
		assertEquals(1, notifications.getNotificationChannels().size());
	}
}
