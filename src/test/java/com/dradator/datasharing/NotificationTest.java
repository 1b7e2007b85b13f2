package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.dradator.datasharing.stubs.ShadowTetheringManager;
import com.dradator.datasharing.tether.TetherService;
import com.dradator.datasharing.tether.TetherServiceApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	@After
	public void resetStore()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	@Test
	public void limitNotificationFromTheServiceIsPostedAndOpensThatPageOfTheDashboard() throws Exception
	{
		BillingStore.setItemOwned("pro_version", true);
		AppPreferences.setDataUsageLimitEnabled(app, 0, true);
		AppPreferences.setDataUsageLimit(app, 0, 1000);
		TetherService service = Robolectric.buildService(TetherService.class).create().get();
		TetherServiceApi.Stub.asInterface(service.onBind(new Intent())).startTether(1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowTetheringManager.addTraffic("rndis0", 5000, 5, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

		Intent request = shadowOf(app).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(NotificationActivityProxy.class, request).setup().get().isFinishing());
		Notification notification = shadowOf(notifications).getNotification(10001);
		assertEquals(app.getString(R.string.app_name), notification.getChannelId());
		assertEquals("Session limits", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.data_usage_limit_title), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notification.getLargeIcon());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("fragment", -1));
		assertEquals(0, open.getIntExtra("statsType", -1));

		// without a message nothing is posted
		Robolectric.buildActivity(NotificationActivityProxy.class, new Intent(app, NotificationActivityProxy.class)
				.putExtra("notification_id", 7).putExtra("title", "x")).setup();
		assertEquals(1, shadowOf(notifications).size());
	}
}
