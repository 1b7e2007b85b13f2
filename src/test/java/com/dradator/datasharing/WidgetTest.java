/*
 * A Robolectric test of the home screen widget placed while the app runs. tap clicks a widget
 * block and passes the service intent it produced straight to AppHost.service, because Robolectric
 * only records started services. The test turns USB sharing on and off this way, and checks the
 * client count shown on the widget in between.
 */
package com.dradator.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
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

/** The home screen widget placed while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** A tap on the block, with the toggle it sends handed to the service as Android would. */
	private void tap(View block)
	{
		while (shadowOf(app).getNextStartedService() != null);
		// The loop above empties the queue of started services, so the intent taken next is the
		// one this click sent.
		block.performClick();
		// Delivered with flags 0 and start id 1. Three seconds then let the sharing change and the
		// widget update.
		AppHost.service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		AppHost.idle(3000);
	}

	@Test
	public void widgetTapTogglesItsTypeAndShowsItsDevices() throws Exception
	{
		DashboardTest.launch(false);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(TetherWidgetProvider.class, R.layout.tether_widget_layout);
		tap(widgets.getViewFor(id).findViewById(R.id.usb_block));
		assertEquals(1, TetherManager.getInstance(app).getActiveIfaces());

		ShadowTetheringManager.plugClient(TetheringManager.TETHERING_USB, DashboardTest.MAC, "192.168.42.2", "laptop");
		AppHost.idle(6000);
		TextView devices = widgets.getViewFor(id).findViewById(R.id.usb_devices);
		assertTrue(devices.getVisibility() == View.VISIBLE && devices.getText().toString().equals("1"));

		tap(widgets.getViewFor(id).findViewById(R.id.usb_block));
		assertEquals(0, TetherManager.getInstance(app).getActiveIfaces());
	}
}
