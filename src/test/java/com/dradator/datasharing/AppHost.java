/*
 * Starts the app in Robolectric as the launcher would, with TetherService created first so
 * bindService has its binder; idle advances the main looper's clock.
 */
package com.dradator.datasharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dradator.datasharing.tether.TetherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Does the host's part that Robolectric leaves out when the app starts as a phone would: it creates
 * TetherService and hands its binder to bindService, then launches the manifest's MAIN/LAUNCHER
 * activity and follows the activities it hands on to.
 */
final class AppHost
{
	static TetherService service;

	static void createService()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The created instance stays in the static service field, the one whose binder every later
		// bind receives.
		service = Robolectric.buildService(TetherService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TetherService.class),
				service.onBind(new Intent(app, TetherService.class)));
	}

	static Activity launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		createService();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// Ends on a null intent or one for another package, returning the last activity built, or
		// null when the package has no launch intent.
		while (intent != null && intent.getComponent() != null
				&& intent.getComponent().getPackageName().equals(app.getPackageName()))
		{
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			idle(1000);
			// An activity still alive after a second of idling is the one the user sees; a
			// finishing one has handed on, and its next started intent is followed.
			if (!activity.isFinishing())
				break;
			intent = shadowOf(app).getNextStartedActivity();
		}
		return activity;
	}

	/** Lets the main looper run for the given time, as the phone's clock would. */
	static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
