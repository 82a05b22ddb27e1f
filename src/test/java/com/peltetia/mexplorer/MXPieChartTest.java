/*
 * Exercises the time-tracking pie of a recording session: the slices of its time line per time
 * type, switching the type from a dialog, the chart's hole toggle, and the arithmetic of
 * MXPieChartData when the session clock is set by hand. Real waiting is used wherever the session
 * clock must run. The chart is drawn into bitmaps with native graphics so pixels can be compared
 * and a screenshot can be written under target.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.peltetia.mexplorer.editor.view.MXPieChartActivity;
import com.peltetia.mexplorer.editor.view.MXTimeTypeDialog;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPieChartData;
import com.peltetia.mexplorer.model.MXPieChartTimeLine;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXTimeLine;
import com.peltetia.mexplorer.model.MXTimeType;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Time tracking, the pie of the session's time line per time type. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MXPieChartTest extends MXTestBase {

	/**
	 * Returns the percentage of the slice at the given index, read as the value of its chart
	 * entry.
	 */
	private static float percent(MXSession session, int index) {
		return session.get_pieChartTimeLine().get(index).getEntryData().getVal();
	}

	/**
	 * Draws the view at its laid-out size, so the view must already be measured; createBitmap
	 * throws on a zero width or height.
	 */
	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Waits real seconds while the session clock ticks, running the main looper. */
	private static void clock(final MXSession session, final int seconds) throws Exception {
		// The target is relative to the current duration, so each call waits for that many more
		// ticks whatever time has already passed. The idle afterwards lets work posted by the last
		// tick run.
		final int end = session.duration + seconds;
		waitFor("clock", new Callable<Boolean>() {
			public Boolean call() {
				return session.duration >= end;
			}
		});
		idle(100);
	}

	@Test
	public void pieTracksTimePerTimeType() throws Exception {
		login();
		MXSession session = createSession("Timed", "1");
		assertEquals("12", session.projectId);
		ArrayList<MXTimeType> types = MXDataManager.sharedInstance().timeTypeOfProject("12");
		// Project 12 is expected to define three time types, and the session starts on the one at
		// index 0.
		assertEquals(3, types.size());

		MXPieChartActivity pie = openTimeTracking();
		idle(1500);
		clock(session, 3);
		// After a few ticks the line holds the current slice plus a last slice for the rest of the
		// time, and the two add to 100; for example, a first slice of 5 means the second must be
		// 95 within 0.01.
		assertEquals(2, session.get_pieChartTimeLine().size());
		assertEquals(types.get(0).timeTypeId, session.get_pieChartTimeLine().get(0).getTimeTypeId());
		assertTrue("current slice", percent(session, 0) > 0);
		assertEquals("remaining time", 100 - percent(session, 0), percent(session, 1), 0.01);

		// Tap the percentage, choose the second time type, let the clock run.
		assertTrue(pie.findViewById(R.id.percentText).performClick());
		idle(400);
		// The dialog is found by its fragment tag and has one button per time type; clicking the
		// second starts a new slice for that type.
		MXTimeTypeDialog dialog = (MXTimeTypeDialog) pie.getFragmentManager().findFragmentByTag("dialog");
		ViewGroup buttons = (ViewGroup) dialog.getView().findViewById(R.id.buttonsLayout);
		assertEquals(3, buttons.getChildCount());
		assertTrue(buttons.getChildAt(1).performClick());
		idle(400);
		float first = percent(session, 0);
		clock(session, 3);
		assertEquals(3, session.get_pieChartTimeLine().size());
		assertEquals(types.get(1).timeTypeId, session.get_pieChartTimeLine().get(1).getTimeTypeId());
		// Both bounds take 60 as the whole. Three ticks therefore give at least 100*3/60 = 5
		// percent, and the first slice may move by at most 100/60, about 1.67 percent, which is
		// one tick's share.
		assertTrue("new slice grows", percent(session, 1) >= 100f * 3 / 60);
		assertEquals("old slice kept", first, percent(session, 0), 100f / 60);
		// The remainder stays last and holds whatever the two tracked slices leave of 100.
		assertEquals(100 - percent(session, 0) - percent(session, 1), percent(session, 2), 0.01);

		// The hole toggle from the options menu changes the drawing at the pie's centre.
		View chart = pie.findViewById(R.id.chart1);
		Bitmap before = draw(chart);
		assertTrue(shadowOf(pie).clickMenuItem(R.id.actionToggleHole));
		Bitmap after = draw(chart);
		// Only the centre pixel is compared, because that is where the hole is drawn.
		int x = chart.getWidth() / 2, y = chart.getHeight() / 2;
		assertNotEquals(before.getPixel(x, y), after.getPixel(x, y));
		// The hole is toggled back so the screenshot shows the chart in its starting state.
		assertTrue(shadowOf(pie).clickMenuItem(R.id.actionToggleHole));

		// The whole decor view is saved as a PNG. The target directory must exist, or
		// FileOutputStream throws.
		Bitmap shot = draw(pie.getWindow().getDecorView());
		File file = new File("target", "piechart.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());

		// Closing finishes the pie screen, and back on the host the hotspot is visible again.
		pie.findViewById(R.id.closeButton).performClick();
		assertTrue(pie.isFinishing());
		backToHost();
		assertEquals(View.VISIBLE, hotspotView().getVisibility());
	}

	@Test
	public void timeLineArithmetic() throws Exception {
		login();
		MXSession session = createSession("Arithmetic");
		// Recording is stopped and the duration is set by hand, so onClockTick works on fixed
		// numbers instead of real time.
		session.stopRecording();
		session.duration = 100;
		MXPieChartData data = session.getPieChartData();
		ArrayList<MXPieChartTimeLine> lines = data.getTimeTypeProperties();
		// A fresh session has two lines: the current time type and the remainder.
		assertEquals(2, lines.size());
		data.onClockTick();
		// With no earlier slices, all 100 seconds go to the first line.
		assertEquals(100, lines.get(0).getTimeLineDuration());
		data.addTimeTypeSelected("tt12b", lines.size(), 0xFF8E24AA, 0);
		data.addTimeTypeSelected("tt12c", lines.size(), 0xFFF4511E, 0);
		session.duration = 250;
		data.onClockTick();
		// After two more types are added and the clock is moved to 250, the remainder with its
		// empty id stays at the end and the newest type sits just before it. The x indexes follow
		// the positions, 2 and 3.
		assertEquals("remainder last", "", lines.get(3).getTimeTypeId());
		assertEquals("current second-to-last", "tt12c", lines.get(2).getTimeTypeId());
		assertEquals(2, lines.get(2).getEntryData().getXIndex());
		assertEquals(3, lines.get(3).getEntryData().getXIndex());
		// The current line gets the duration minus what earlier lines hold. Here that is 250 minus
		// the first line's 100, which is 150, so the tt12b line holds nothing.
		assertEquals("current gets the time not spent before", 150, lines.get(2).getTimeLineDuration());
		// The upload model has three lines against four in the pie: the remainder is left out, and
		// tt12c stays last.
		MXTimeLine upload = MXTimeLine.timeLineWithSession("12", session);
		assertEquals(3, upload.timeLines.size());
		assertEquals("tt12c", upload.timeLines.get(2).getTimeTypeId());
	}
}
