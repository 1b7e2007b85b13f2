/*
 * A command-line entry that runs the Launch test under JUnitCore, prints any failure traces to
 * stderr and exits with 0 on success or 1 otherwise. Launch starts the app through AppHost, draws
 * the decor view into a bitmap, writes it as PNG, then walks the view tree printing on-screen
 * texts.
 */
package com.dradator.datasharing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with Robolectric as the host (README: "Start the app"): the
 * launcher's screen is saved as target/start-screen.png and its visible texts are printed.
 */
public class AppStart
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * NATIVE graphics mode makes draw render real pixels into the bitmap.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch
	{
		@Test
		public void start() throws Exception
		{
			Activity activity = AppHost.launch();
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The start.screen system property overrides the output path; the parent folder is
			// created if needed.
			File file = new File(System.getProperty("start.screen", "target/start-screen.png")).getAbsoluteFile();
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved as " + file);
			printTexts(root);
		}

		private static void printTexts(View view)
		{
			// Only TextViews with non-empty text and some part inside the visible screen area are
			// printed; ViewGroups are searched depth-first in child order.
			if (view instanceof TextView && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).getText().length() > 0)
				System.out.println("  " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
