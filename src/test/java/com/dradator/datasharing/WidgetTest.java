package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.TetheringManager;
import android.view.View;
import android.widget.TextView;

import com.dradator.datasharing.stubs.ShadowTetheringManager;
import com.dradator.datasharing.tether.TetherManager;
import com.dradator.datasharing.widget.TetherWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 10, the home screen widget placed while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	@Test
	public void widgetTapStartsItsTypeAndShowsItsDevices() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		DashboardTest.launch(false);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(TetherWidgetProvider.class, R.layout.tether_widget_layout);
		View widget = widgets.getViewFor(id);

		while (shadowOf(app).getNextStartedService() != null);
		widget.findViewById(R.id.usb_block).performClick();
		Intent tap = shadowOf(app).getNextStartedService();
		AppHost.service.onStartCommand(tap, 0, 1);
		AppHost.idle(3000);
		assertEquals(1, TetherManager.getInstance(app).getActiveIfaces());

		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_USB, DashboardTest.MAC, "192.168.42.2", "laptop");
		AppHost.idle(6000);
		TextView devices = widgets.getViewFor(id).findViewById(R.id.usb_devices);
		assertTrue(devices.getVisibility() == View.VISIBLE && devices.getText().toString().equals("1"));
		assertTrue(widgets.getViewFor(id).findViewById(R.id.usb_block).hasOnClickListeners());
	}
}
