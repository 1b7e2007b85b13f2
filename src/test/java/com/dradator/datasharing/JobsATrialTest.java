package com.dradator.datasharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.BillingStore;
import com.github.paolorotolo.appintro.AppIntroBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JobsATrialTest
{
	@After
	public void tearDown()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	@Test
	public void appStart() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("TAGS=" + Build.TAGS + " notified=" + AppPreferences.isRootDeviceNotified(app));
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		System.out.println("channel=" + nm.getNotificationChannel(app.getString(R.string.app_name)));
		System.out.println("alarms=" + shadowOf((android.app.AlarmManager) app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms());
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
		app.onCreate();
		System.out.println("notified=" + AppPreferences.isRootDeviceNotified(app));
		app.onCreate();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers"))
			System.out.println("LOG " + item.msg);
	}

	@Test
	public void wizardUnlicensed() throws Exception
	{
		walkWizard();
	}

	@Test
	public void wizardLicensed() throws Exception
	{
		BillingStore.setItemOwned("pro_version", true);
		walkWizard();
	}

	private void walkWizard() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AppIntroBase a = (AppIntroBase) AppHost.launch();
		System.out.println("activity=" + a + " slides=" + a.getSlides().size());
		for (int i = 0; i < 7; i++)
		{
			Fragment f = a.getSlides().get(i);
			View v = f.getView();
			System.out.println("slide " + i + " " + f.getClass().getSimpleName() + " view=" + v);
			if (v != null)
			{
				View b = v.findViewById(R.id.blocked_features);
				System.out.println("  blocked visible=" + (b == null ? null : b.getVisibility() == View.VISIBLE));
				dump(v, "  ");
			}
		}
		// toggle a limit on slide 1
		View s1 = a.getSlides().get(1).getView();
		s1.findViewById(R.id.welcome_time_limit_toggle).performClick();
		System.out.println("timer enabled 0: " + AppPreferences.isTimerLimitEnabled(app, 0));
		View s3 = a.getSlides().get(3).getView();
		com.hrules.horizontalnumberpicker.HorizontalNumberPicker p = s3.findViewById(R.id.welcome_cycle_boundary);
		p.getButtonPlusView().performClick();
		System.out.println("cycle boundary: " + AppPreferences.getCycleBoundary(app));
		View s4 = a.getSlides().get(4).getView();
		s4.findViewById(R.id.welcome_stop_sharing_2).performClick();
		System.out.println("stop type: " + AppPreferences.getLimitsStopType(app));
		View s5 = a.getSlides().get(5).getView();
		s5.findViewById(R.id.welcome_notification_vibrate).performClick();
		System.out.println("vibrate: " + AppPreferences.isVibrate(app));
		int next = a.getResources().getIdentifier("next", "id", a.getPackageName());
		int done = a.getResources().getIdentifier("done", "id", a.getPackageName());
		int skip = a.getResources().getIdentifier("skip", "id", a.getPackageName());
		System.out.println("skip visible=" + a.findViewById(skip).getVisibility());
		for (int i = 0; i < 6; i++)
		{
			a.findViewById(next).performClick();
			AppHost.idle(1000);
			System.out.println("page " + a.getPager().getCurrentItem());
		}
		a.findViewById(done).performClick();
		AppHost.idle(1000);
		System.out.println("finishing=" + a.isFinishing() + " first=" + AppPreferences.isFirstRun(app) + " next=" + shadowOf(app).getNextStartedActivity());
	}

	static void dump(View v, String indent)
	{
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		if (v.getVisibility() != View.VISIBLE) t += " (hidden)";
		if (!v.isEnabled()) t += " (disabled)";
		if (v instanceof android.widget.Checkable) t += " checked=" + ((android.widget.Checkable) v).isChecked();
		if (v instanceof org.adw.library.widgets.discreteseekbar.DiscreteSeekBar) t += " progress=" + ((org.adw.library.widgets.discreteseekbar.DiscreteSeekBar) v).getProgress();
		System.out.println(indent + v.getClass().getSimpleName() + t);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
