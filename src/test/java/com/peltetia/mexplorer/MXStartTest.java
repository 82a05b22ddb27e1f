/*
 * Checks that starting the host app brings the SDK up with it: the application is
 * MXApplicationManager, the host is the recording activity, the hotspot window is attached and
 * visible at status New, and the pie it opens enables only the NotLogin button. screen() draws the
 * host and the hotspot into one bitmap, which save writes as a PNG; GraphicsMode NATIVE makes
 * Robolectric render real pixels for it.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.hotspot.MXHotspotButton;
import com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonType;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.util.MXDrawUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The host app starts the SDK; the spot shows over the host and opens the pie. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MXStartTest extends MXTestBase {

	/** The host's window with the spot's window drawn where the window manager placed it. */
	Bitmap screen() throws Exception {
		// The host's bitmap lacks the spot, which lives in its own window; the canvas is shifted
		// by that window's x and y, so x 40 and y 100 put the spot's top-left corner at (40, 100).
		Bitmap bitmap = MXDrawUtils.takeBitmapFromActivity(host);
		ViewGroup spot = hotspotView();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) spot.getLayoutParams();
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(params.x, params.y);
		spot.draw(canvas);
		return bitmap;
	}

	static void save(Bitmap bitmap, String name) throws Exception {
		// The file goes into the target directory relative to the working directory, and its full
		// path is printed.
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	@Test
	public void hostStartsSdkAndSpotOpensLoggedOutPie() throws Exception {
		assertTrue(app instanceof MXApplicationManager);
		assertSame(host, MXApplicationManager.sharedInstance().getRecordingActivity());
		assertNotNull("hotspot created", MXHotspot.sharedInstance());
		ViewGroup spot = hotspotView();
		assertNotNull("spot attached to the host window", spot.getParent());
		assertEquals(View.VISIBLE, spot.getVisibility());
		assertEquals(MXHotspot.MXHotspotStatus.New, MXHotspot.status);

		ViewGroup pie = openPie();
		assertEquals(View.VISIBLE, pie.getVisibility());
		ArrayList<MXHotspotButton> buttons = MXHotspot.sharedInstance().getSmallPieButtons();
		assertEquals(MXHotspotButtonType.MXHotspotButtonTypeNotLogin, buttons.get(0).type);
		// The pie holds one child view per button.
		assertEquals(buttons.size(), pie.getChildCount());
		assertTrue(pie.getChildAt(0).isEnabled());
		for (int i = 1; i < pie.getChildCount(); i++)
			assertFalse("only NotLogin is enabled", pie.getChildAt(i).isEnabled());
		int[] at = new int[2];
		host.datePicker.getLocationInWindow(at);
		// The date picker must have a height, and its bottom edge must lie at or above the bottom
		// of the host's decor view.
		assertTrue("the host's date picker lies inside its window", host.datePicker.getHeight() > 0
				&& at[1] + host.datePicker.getHeight() <= host.getWindow().getDecorView().getHeight());
		System.out.println("Started: " + app.getClass().getName() + ", " + service.getClass().getName()
				+ ", hotspot " + MXHotspot.status + " over " + host.getClass().getName() + ", pie " + buttons.size() + " buttons");
		save(screen(), "start.png");
	}
}
