/*
 * Tests the profiles page reached from the session screen's right header button, the seconds wheel
 * it uses, and how each profile changes what a recording session captures from the host. The
 * Manual, Automatic and game-tab interval profiles are covered. The chosen tab and its settings
 * must survive into the next session and the next opening of the page. Touch helpers feed
 * MotionEvents straight to views and then run the looper, and capture timing is checked with real
 * sleeps.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltetia.example.MXExampleHostActivity;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.libs.wheel.MXOnWheelChangedListener;
import com.peltetia.mexplorer.libs.wheel.MXOnWheelScrollListener;
import com.peltetia.mexplorer.libs.wheel.MXWheelView;
import com.peltetia.mexplorer.libs.wheel.adapters.MXAbstractWheelTextAdapter;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXThemeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** Profiles from the session screen's right header button; the seconds wheel; what each profile records. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MXProfilesTest extends MXTestBase {

	/**
	 * Runs the looper first so pending list updates land before the view is read; value and toggle
	 * both go through this helper.
	 */
	private static ExpandableListView list(MXCreateSessionActivity activity) {
		idle(300);
		return (ExpandableListView) activity.findViewById(R.id.listView);
	}

	private static String value(MXCreateSessionActivity activity) {
		// Reads the value field of the first visible row, which is where the interval tab shows
		// its seconds.
		return ((TextView) list(activity).getChildAt(0).findViewById(R.id.propertyValue)).getText().toString();
	}

	private static ToggleButton toggle(MXCreateSessionActivity activity, int row) {
		return (ToggleButton) list(activity).getChildAt(row).findViewById(R.id.toggleButton);
	}

	private static int headerIcon(MXCreateSessionActivity activity) {
		// Returns the resource id that the right button's background was created from, as recorded
		// by Robolectric's shadow; it tells which profile icon is shown.
		return shadowOf(activity.getRightButton().getBackground()).getCreatedFromResId();
	}

	/** Drags the wheel by dy pixels in steps of stepMillis, holds still (a drag, not a fling), lets go and settles. */
	private static void drag(View v, int dy, int stepMillis) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMillis, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		// With steps of 50 ms or more, the last move and the release come 300 ms after the final
		// step. Velocity at release is then near zero and the wheel settles without a fling, while
		// shorter steps release at once and fling.
		long up = t + 10 * stepMillis + (stepMillis < 50 ? 0 : 300);
		v.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Five seconds of looper time cover the settling scroll and its listeners.
		idle(5000);
	}

	@Test
	public void intervalAndAutomaticSettingsAreKept() throws Exception {
		login();
		MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		// The header starts with the Automatic icon, looked up through the theme attribute so the
		// check follows the active theme.
		assertEquals(MXThemeUtils.getDefaultResourceIdByAttribute(activity, R.attr.mx_btn_auto), headerIcon(activity));
		assertTrue(activity.getRightButton().performClick());
		idle(500);
		assertEquals("Profiles", activity.getTitleTextView().getText().toString());
		// Project selection opened from the title and left again: Profiles shows its rows again.
		assertTrue(activity.getTitleTextView().performClick());
		idle(300);
		activity.getLeftButton().performClick();
		// Automatic shows two rows with the first toggle on; it is switched off here and checked
		// again at the end.
		assertEquals(2, list(activity).getCount());
		assertTrue(toggle(activity, 0).isChecked());
		toggle(activity, 0).performClick();
		activity.findViewById(R.id.tabManual).performClick();
		// Manual has no settings rows.
		assertEquals(0, list(activity).getCount());
		activity.findViewById(R.id.tabGame).performClick();
		// The interval starts at 0 seconds, and clicking its row opens the wheel.
		assertEquals("0 second(s)", value(activity));
		list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
		idle(500);
		MXWheelView wheel = (MXWheelView) activity.findViewById(R.id.wheelView);
		assertTrue(wheel.isShown());
		// The drag is 12 item heights up, with one item taken as a fifth of the wheel's height: 0
		// becomes 12. The division is done before the multiplication, in integers.
		drag(wheel, -wheel.getHeight() / 5 * 12, 100);
		assertEquals("12 second(s)", value(activity));
		// Clicking the row again closes the wheel. Leaving the page returns to the session screen,
		// whose header icon now shows the interval profile.
		list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
		activity.getLeftButton().performClick();
		idle(500);
		assertEquals("Web Shop", activity.getTitleTextView().getText().toString());
		assertEquals(MXThemeUtils.getDefaultResourceIdByAttribute(activity, R.attr.mx_btn_game), headerIcon(activity));

		// When the page is reopened, the interval tab is still selected with its 12 seconds, and
		// Automatic still has its first toggle off and its second on.
		activity.getRightButton().performClick();
		idle(500);
		assertTrue(activity.findViewById(R.id.tabGame).isSelected());
		assertEquals("12 second(s)", value(activity));
		activity.findViewById(R.id.tabAuto).performClick();
		assertFalse(toggle(activity, 0).isChecked());
		assertTrue(toggle(activity, 1).isChecked());
	}

	/** Opens Profiles from the session screen on the given tab, where the test changes what it needs. */
	private MXCreateSessionActivity profiles(int tabId) throws Exception {
		// There is no idle after the tab click, because callers read the list through list(),
		// which idles.
		MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		assertTrue(activity.getRightButton().performClick());
		idle(500);
		activity.findViewById(tabId).performClick();
		return activity;
	}

	/** The host app opens another of its screens; the capture filter acts 500 ms later. */
	private void nextHostActivity() throws Exception {
		// The old host is paused and a new host activity is built and set up, replacing the host
		// fields the tests use. The 700 ms of real time exceed the filter's delay before the
		// looper runs.
		hostController.pause();
		hostController = Robolectric.buildActivity(MXExampleHostActivity.class).setup();
		host = hostController.get();
		Thread.sleep(700);
		idle(100);
	}

	private static byte[] screenshot(MXScreen screen) throws Exception {
		// Returns the raw bytes of a screen's screenshot file, so two shots can be compared for
		// equality.
		return Files.readAllBytes(Paths.get(screen.getScreenShotPath()));
	}

	@Test
	public void manualCapturesNoNewHostScreen() throws Exception {
		login();
		// Only the tab is clicked, and that selection is kept for the session created next.
		profiles(R.id.tabManual);
		backToHost();
		MXSession session = createSession("Manual");
		nextHostActivity();
		// Manual takes no screen when the host changes, but a tap still records an action, and
		// that action creates the first screen.
		assertTrue(session.screens.isEmpty());
		tap(host.button);
		assertEquals("an action still makes its screen", 1, session.screens.size());
	}

	@Test
	public void automaticCapturesANewHostScreenAndKeepsItOnStopWhenAsked() throws Exception {
		login();
		toggle(profiles(R.id.tabAuto), 1).performClick(); // Update screen on stop: off
		backToHost();
		MXSession session = createSession("Automatic");
		nextHostActivity();
		// Automatic captures the new host screen on its own. With Update on stop switched off,
		// stopping from the pie leaves the last screenshot unchanged byte for byte, even though
		// the host text changed.
		assertEquals(1, session.screens.size());
		byte[] shot = screenshot(session.getLastScreen());
		host.editText.setText("Changed");
		assertTrue(openPie().getChildAt(0).performClick());
		assertFalse(session.isRecording());
		assertArrayEquals(shot, screenshot(session.getLastScreen()));
	}

	@Test
	public void intervalCapturesWhileTheSessionClockRuns() throws Exception {
		login();
		MXCreateSessionActivity activity = profiles(R.id.tabGame);
		// The row opens the wheel, which is dragged one item up so the interval becomes 1 second.
		list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
		idle(500);
		MXWheelView wheel = (MXWheelView) activity.findViewById(R.id.wheelView);
		drag(wheel, -wheel.getHeight() / 5, 100);
		assertEquals("1 second(s)", value(activity));
		backToHost();
		final MXSession session = createSession("Interval");
		// The first screen comes from the interval alone, and the host text is then changed so the
		// next capture has a different picture.
		waitFor("first interval", new Callable<Boolean>() {
			public Boolean call() {
				return session.screens.size() == 1;
			}
		});
		host.editText.setText("One\nTwo\nThree");
		idle(100);
		waitFor("second interval", new Callable<Boolean>() {
			public Boolean call() {
				return session.screens.size() == 2;
			}
		});
		assertTrue(openPie().getChildAt(0).performClick());
		host.editText.setText("Four");
		idle(100);
		// After Stop, the host changes again and more than two intervals pass, yet the count stays
		// at 2.
		Thread.sleep(2100);
		idle(100);
		assertEquals("none while stopped", 2, session.screens.size());
	}

	@Test
	public void wheelSettlesOnTheNearestItemWithinItsRange() throws Exception {
		// last[0] holds the newest item reported by the change listener, and last[1] counts
		// finished scrolls.
		final int[] last = {-1, 0};
		MXWheelView wheel = new MXWheelView(host);
		wheel.setViewAdapter(new MXAbstractWheelTextAdapter(host) {
			protected CharSequence getItemText(int index) {
				return String.valueOf(index);
			}

			public int getItemsCount() {
				// There are 61 items, labelled 0 to 60.
				return 61;
			}
		});
		wheel.addChangingListener(new MXOnWheelChangedListener() {
			public void onChanged(MXWheelView w, int oldValue, int newValue) {
				last[0] = newValue;
			}
		});
		wheel.addScrollingListener(new MXOnWheelScrollListener() {
			public void onScrollingStarted(MXWheelView w) {
			}

			public void onScrollingFinished(MXWheelView w) {
				last[1]++;
			}
		});
		// The wheel is 200 pixels high, and the drags below take 40 pixels per item. So 96 pixels
		// is 2.4 items and settles 2 on (10 to 12), 104 is 2.6 and settles 3 on (12 to 15), and 80
		// down is 2 back (15 to 13).
		host.addContentView(wheel, new ViewGroup.LayoutParams(200, 200));
		idle(300);
		wheel.setCurrentItem(10);
		drag(wheel, -96, 100); // 2.4 items up: back to 12
		assertEquals(12, last[0]);
		drag(wheel, -104, 100); // 2.6 items up: on to 15
		assertEquals(15, last[0]);
		drag(wheel, 80, 100); // 2 items down
		assertEquals(13, last[0]);
		// Three drags give three finished scrolls.
		assertEquals(3, last[1]);
		// A 5 ms step is below drag's 50 ms threshold, so this release flings; it stops at the
		// last item, 60. The 4000-pixel drag down stops at 0, and each drag adds one finished
		// scroll, five in all.
		drag(wheel, -400, 5); // fling up: stops at the last item
		assertEquals(60, last[0]);
		drag(wheel, 4000, 100); // far down: stops at the first item
		assertEquals(0, last[0]);
		assertEquals(5, last[1]);
	}
}
