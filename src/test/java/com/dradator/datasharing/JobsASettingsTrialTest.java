package com.dradator.datasharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsASettingsTrialTest
{
	@After
	public void tearDown()
	{
		BillingStore.setItemOwned("pro_version", false);
	}

	static Activity openSettings() throws Exception
	{
		AppPreferences.setFirstRun(RuntimeEnvironment.getApplication(), false);
		Activity a = AppHost.launch();
		AppHost.idle(3000);
		NavigationView nav = a.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.menu_settings, 0);
		AppHost.idle(2000);
		System.out.println("fragment=" + ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag("current_fragment"));
		return a;
	}

	static View item(Activity a, String title)
	{
		RecyclerView list = find(a.getWindow().getDecorView());
		for (int i = 0; i < 40; i++)
		{
			for (int c = 0; c < list.getChildCount(); c++)
			{
				View v = list.getChildAt(c);
				TextView t = v.findViewById(android.R.id.title);
				if (t != null && t.getText().toString().equals(title))
					return v;
			}
			list.scrollBy(0, 200);
			AppHost.idle(100);
		}
		throw new AssertionError("no " + title);
	}

	static RecyclerView find(View v)
	{
		if (v instanceof RecyclerView) return (RecyclerView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				RecyclerView r = find(((ViewGroup) v).getChildAt(i));
				if (r != null) return r;
			}
		return null;
	}

	static void dumpList(Activity a)
	{
		RecyclerView list = find(a.getWindow().getDecorView());
		list.scrollToPosition(0);
		AppHost.idle(100);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			list.scrollToPosition(i);
			AppHost.idle(50);
			RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
			if (h == null) { System.out.println(i + " ?"); continue; }
			TextView t = h.itemView.findViewById(android.R.id.title);
			TextView s = h.itemView.findViewById(android.R.id.summary);
			System.out.println(i + " " + (t == null ? "" : t.getText()) + " | " + (s == null ? "" : s.getText()) + (h.itemView.isEnabled() ? "" : " (disabled)"));
		}
	}

	static void dialog(String what)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println(what + " dialog=" + d + (d == null ? "" : " showing=" + d.isShowing()));
		if (d != null) JobsATrialTest.dump(d.getWindow().getDecorView(), "   ");
	}

	@Test
	public void unlicensed() throws Exception
	{
		Activity a = openSettings();
		dumpList(a);
		for (String t : new String[] {"Billing cycle starts on day", "Data counted against limits", "Show devices by", "Dark widget", "Dark theme"})
		{
			item(a, t).performClick();
			AppHost.idle(500);
			dialog(t);
		}
		System.out.println("dark=" + AppPreferences.isAppDarkTheme(a) + " next=" + shadowOf(a.getApplication()).getNextStartedActivity());
		dumpList(a);
	}

	@Test
	public void licensed() throws Exception
	{
		BillingStore.setItemOwned("pro_version", true);
		Activity a = openSettings();
		dumpList(a);
		String[] titles = {"When a limit is reached", "Daily and cycle limits", "Stop when no device is connected", "Stop on low battery", "Start at boot", "Sound for a new device", "Clear statistics", "Back up statistics", "Restore statistics"};
		for (String t : titles)
		{
			try {
				item(a, t).performClick();
				AppHost.idle(500);
				dialog(t);
			} catch (Throwable e) { e.printStackTrace(System.out); }
		}
		dumpList(a);
	}
}
