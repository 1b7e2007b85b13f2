/*
 * An activity that turns intent extras into a notification and then finishes in every case.
 * onCreate reads the id, icon, title, message and stats type, and showNotification builds the
 * notification under the channel id from DataSharingApplication. A tap on the notification opens
 * MainActivity's dashboard. cancelNotifications lets MainActivity clear two fixed ids when it
 * opens.
 */
package com.dradator.datasharing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.dradator.datasharing.util.SimIconRenderer;

/**
 * Posts a notification built from the intent extras; tapping it opens the dashboard of MainActivity
 */
public class NotificationActivityProxy extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getIntent() == null)
		{
			finish();
		}
		else
		{
			// Without a "notification_id" extra the class's hash code is the id, so such
			// notifications replace one another.
			int id = getIntent().getIntExtra("notification_id",
					NotificationActivityProxy.class.hashCode());
			int icon = getIntent().getIntExtra("icon",
					R.drawable.ic_tether_warning);
			String textTitle = getIntent().getStringExtra("title");
			String textMessage = getIntent().getStringExtra("message");
			String textBigMessage = getIntent().getStringExtra("message");
			// -1 means no stats type: no large icon, and no statsType extra for MainActivity.
			int statsType = getIntent().getIntExtra("stats", -1);

			// Both title and message are required; otherwise nothing is posted.
			if (textTitle != null && textMessage != null)
			{
				showNotification(id, icon, statsType, textTitle, textMessage, textBigMessage);
				finish();
			}
			else
			{
				finish();
			}
		}
	}

	private void showNotification(int id, int drawableId, int statsType, String textTitle, String textMessage, String bigTextMessage)
	{
		NotificationCompat.Builder builder;
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Index 0 of MainActivity's menuIds is the dashboard, and CLEAR_TASK starts the app's task
		// afresh on tap.
		intent.putExtra("fragment", 0);
		if (statsType != -1)
		{
			intent.putExtra("statsType", statsType);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
		// notification updates its extras and an older notification still showing opens with the
		// latest statsType.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		int vibrationTime = getResources().getInteger(R.integer.def_vibration_time);
		// Off and on times in milliseconds: start at once, vibrate t, pause t, vibrate t, where t
		// is def_vibration_time.
		long[] vibrate = { 0, vibrationTime, vibrationTime, vibrationTime };

		int[] statsColors = getResources().getIntArray(AppPreferences.isAppDarkTheme(this) ? R.array.stats_type_colors_dark : R.array.stats_type_colors);

		int statsIconResourceId = 0;
		switch (statsType)
		{
			case 0:
				statsIconResourceId = R.drawable.ic_session;
				break;
			case 1:
				statsIconResourceId = R.drawable.ic_daily;
				break;
			case 2:
				statsIconResourceId = R.drawable.ic_cycle;
				break;
		}

		// The same channel id as the channel created in
		// DataSharingApplication.setupNotificationChannel.
		builder = new NotificationCompat.Builder(this, DataSharingApplication.getNotificationChannelId(this))
				    .setContentIntent(contentIntent)
				    .setSmallIcon(drawableId)
				    .setContentTitle(textTitle)
				    .setContentText(textMessage)
				    .setStyle(new NotificationCompat.BigTextStyle().bigText(TextUtils.isEmpty
						    (bigTextMessage) ?
						              textMessage :
						              bigTextMessage))
				    .setWhen(System.currentTimeMillis())
				    .setAutoCancel(true)
				    .setTicker(textMessage)
				    .setPriority(NotificationCompat.PRIORITY_LOW)
				    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
				    .setCategory(NotificationCompat.CATEGORY_SERVICE);

		// statsType picks both the icon (0 to 2 in the switch above) and the entry in statsColors.
		if (statsType != -1)
		{
			builder = builder.setLargeIcon(SimIconRenderer.renderCircleIcon(this,
					statsIconResourceId, ContextCompat.getColor(this, R.color.white),
					statsColors[statsType]));
		}

		// setDefaults(DEFAULT_ALL) replaces the earlier DEFAULT_LIGHTS when vibrate is on.
		if (AppPreferences.isVibrate(this))
		{
			builder = builder.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setVibrate(vibrate);
		}

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling the id first removes any notification with that id before the new one is
		// posted.
		nm.cancel(id);
		nm.notify(id, builder.build());
	}

	public static void cancelNotifications(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only these two ids are cleared; notifications posted under other ids stay.
		nm.cancel(10001);
		nm.cancel(10002);
	}
}
