/*
 * Sets up process-wide services when the app starts and provides the notification channel used for
 * alerts. onCreate starts crash reporting and analytics and reports a rooted device once. It then
 * builds the notification channel and asks TetherService to schedule its time sync. The id from
 * getNotificationChannelId is both the id setupNotificationChannel creates and the id
 * NotificationActivityProxy posts under. Because the id encodes the sound and vibrate preferences,
 * calling setupNotificationChannel again after they change replaces the channel.
 */
package com.dradator.datasharing;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.RootDetector;
import com.dradator.datasharing.tether.TetherService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class DataSharingApplication extends Application
{
	/**
	 * Analytics trackers are created on first request by their synchronized getters and then
	 * reused for the life of the process.
	 */
	private Tracker primaryTracker;
	private Tracker secondaryTracker;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// disabled(false) builds an enabled Crashlytics core, and Fabric.with starts it together
		// with Answers, which the root report below and MainActivity's events use.
		CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
		Fabric.with(this, new Crashlytics.Builder().core(core).build(), new Answers());

		// The returned instance is not kept; the call only makes sure Firebase Analytics is
		// initialised at startup.
		FirebaseAnalytics.getInstance(getApplicationContext());

		// The preference is set only after a rooted device has been reported, so a rooted device
		// is reported once while an unrooted device runs the root check again at every launch.
		if (!AppPreferences.isRootDeviceNotified(getApplicationContext()))
		{
			if (RootDetector.isRooted(getApplicationContext()))
			{
				Answers.getInstance()
						.logCustom(new CustomEvent("Rooted Devices").putCustomAttribute("model", AndroidHelper.getDeviceName()));
				AppPreferences.setRootDeviceNotified(getApplicationContext());
			}
		}

		// Runs on every start, so the channel always matches the stored sound and vibrate
		// preferences.
		setupNotificationChannel(getApplicationContext());

		TetherService.scheduleTimeSync(getApplicationContext());
	}

	synchronized public Tracker getPrimaryTracker()
	{
		// Both getters build their tracker with the same calls; synchronized keeps two threads
		// from creating two trackers for one field.
		if (primaryTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.a(false);
			primaryTracker = analytics.newTracker("UA-00000000-0");
			primaryTracker.c(true);
			primaryTracker.b(true);
			primaryTracker.d(true);
			primaryTracker.a(true);
		}

		return primaryTracker;
	}

	synchronized public Tracker getSecondaryTracker()
	{
		if (secondaryTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.a(false);
			secondaryTracker = analytics.newTracker("UA-00000000-0");
			secondaryTracker.c(true);
			secondaryTracker.b(true);
			secondaryTracker.d(true);
			secondaryTracker.a(true);
		}

		return secondaryTracker;
	}

	/**
	 * The app name, followed by the sound preference when vibrate is on.
	 */
	public static String getNotificationChannelId(Context context)
	{
		// With vibrate off the id is just the app name; with vibrate on, the stored
		// connected-device sound value is appended after a space, so each sound choice gets its
		// own channel id.
		return context.getString(R.string.app_name) + (AppPreferences.isVibrate(context) ?
				" " + AppPreferences.getNotifyConnectedDevice(context) : "");
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void setupNotificationChannel(Context context)
	{
		// Channels exist only from Android 8.0 (Oreo); on older versions nothing is done here.
		if (!AndroidHelper.isOreoOrLater())
			return;

		String appName = context.getString(R.string.app_name);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A channel's sound and importance cannot be changed after it is created, and a deleted
		// channel comes back with its old settings when its id is used again. The id therefore
		// names the current preferences, and the group and the other channels are deleted.
		String channelId = getNotificationChannelId(context);
		notificationManager.deleteNotificationChannelGroup(appName);
		for (NotificationChannel channel : notificationManager.getNotificationChannels())
		{
			if (!channel.getId().equals(channelId))
				notificationManager.deleteNotificationChannel(channel.getId());
		}

		// The app name is the display name. NotificationActivityProxy posts under the same
		// channel id.
		NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(appName, appName);
		notificationManager.createNotificationChannelGroup(notificationChannelGroup);

		// Importance follows the vibrate preference: DEFAULT when on, so the channel may make
		// sound, LOW when off, which shows the notification without sound.
		int importance = AppPreferences.isVibrate(context) ?
				                 NotificationManager.IMPORTANCE_DEFAULT :
				                 NotificationManager.IMPORTANCE_LOW;
		NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, importance);
		AudioAttributes attributes = new AudioAttributes.Builder()
				                             .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		if (AppPreferences.isVibrate(context))
		{
			notificationChannel.setSound(AndroidHelper.getRingtoneUri(context, AppPreferences.getNotifyConnectedDevice(context)),
					attributes);
		}
		else
		{
			// Without vibrate the channel is silent; setSound(null, null) clears the default sound
			// a new channel would otherwise have.
			notificationChannel.setSound(null, null);
		}
		notificationChannel.enableVibration(AppPreferences.isVibrate(context));
		notificationChannel.setShowBadge(false);
		notificationManager.createNotificationChannel(notificationChannel);
	}
}
