/*
 * Records the example host through the SDK and checks the screens and actions a session builds:
 * typing, taps, pans, date picks, captures from the pie, Stop and Continue. Touches are dispatched
 * at the decor view, where a real touch enters the window, and by default they are spaced 550 ms
 * apart. The types and orders helpers turn screens into strings, so a whole sequence is compared
 * in one assertion. Several checks run in real time, because screens are taken 500 ms after the
 * last touch or capture request.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.peltetia.mexplorer.app.MXFlashActivity;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.stubserver.MXStubServer;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.view.MXAlertDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The host app is recorded as screens with actions; Capture, Stop, Continue. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MXRecordingTest extends MXTestBase {

	/** A finger on the activity's window: down at the view's centre, moved by dx, up; later: 550 ms after the last. */
	private static void touch(Activity activity, View v, int dx, boolean later) throws Exception {
		// 550 ms is just over the 500 ms window in which the picture from before a touch stands
		// for the new one, so a later touch may start a new screen.
		if (later)
			Thread.sleep(550);
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// The touch point is the view's centre in window coordinates, because the events go to the
		// decor view.
		float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
		View root = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Robolectric's getCurrentFocus only answers what it was told.
		shadowOf(activity).setCurrentFocus(root.findFocus());
		idle(300);
	}

	/**
	 * A plain host tap: no movement, after the 550 ms pause.
	 */
	private void touch(View v) throws Exception {
		touch(host, v, 0, true);
	}

	/** The actions of the screens in order, typing with its text. */
	private static String types(MXScreen... screens) {
		ArrayList<String> list = new ArrayList<String>();
		for (MXScreen screen : screens)
			for (MXAnnotation a : screen.actions)
				list.add(a.type + (a.type == MXAnnotationType.InputText ? " " + a.content : ""));
		return list.toString();
	}

	/** The order numbers of the screens, each with those of its actions. */
	private static String orders(MXSession session) {
		StringBuilder s = new StringBuilder();
		for (MXScreen screen : session.screens) {
			// Each screen's order number is followed by its actions' numbers in brackets, each
			// with a trailing space, for example 1[0 1 ]2[].
			s.append(screen.orderNumber).append('[');
			for (MXAnnotation a : screen.actions)
				s.append(a.orderNumber).append(' ');
			s.append(']');
		}
		return s.toString();
	}

	/**
	 * Clicks the right button of every MXAlertDialog fragment on the activity, then runs the
	 * looper so the dialog closes and its result takes effect.
	 */
	private static void confirm(Activity activity) {
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof MXAlertDialog)
				f.getView().findViewById(R.id.rightButton).performClick();
		idle(400);
	}

	/** Keeps the hotspot's dim timer thread busy, as a slow one on a device, until the latch opens. */
	private static CountDownLatch slowDimTimer() throws Exception {
		// The timer's only thread is blocked inside its first task, and busy.await makes sure of
		// that before the timer is placed into the hotspot's private field by reflection. Any task
		// later scheduled on it waits until the returned latch is counted down.
		final CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				busy.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		}, 0);
		busy.await();
		Field f = MXHotspot.class.getDeclaredField("_autoDimHotpotTimer");
		f.setAccessible(true);
		f.set(MXHotspot.sharedInstance(), timer);
		return release;
	}

	@Test
	public void recordsTypingTapsAndSwipesOfTheHost() throws Exception {
		login();
		final MXSession session = createSession("Record");
		// Creating the session passes through the SDK's own screens, and none of them may be
		// recorded.
		assertTrue("nothing recorded from the SDK's screens", session.screens.isEmpty());
		touch(host.editText);
		// One tap on the field is enough to open a screen.
		assertEquals("one action, one screen", 1, session.screens.size());
		host.editText.setText("Alice");
		// Two setText calls end as a single typing action that holds the last text.
		host.editText.setText("Bob");
		touch(host.button);
		assertEquals("[InputText Bob, Tap]", types(session.getLastScreen()));
		assertEquals("Tap on button \"Send\"", session.getLastScreen().actions.get(1).description);

		// A 200-pixel swipe to the left turns the pager to page 1 and is recorded as PanLeft, with
		// left as its extra info.
		touch(host, host.viewPager, -200, true);
		assertEquals(1, host.viewPager.getCurrentItem());
		MXAction pan = (MXAction) session.getLastScreen().actions.get(session.getLastScreen().actions.size() - 1);
		assertEquals(MXAnnotationType.PanLeft, pan.type);
		assertEquals("left", pan.recordingData.actionAdditionInfo);

		// Typing into the focused field after tapping it turns that tap into the typing and sends its screen.
		touch(host.editText);
		host.editText.setText("Carol");
		touch(host.button);
		assertEquals("[InputText Bob, Tap, PanLeft, InputText Carol, Tap]", types(session.getLastScreen()));
		// The screen is sent in the background, so the stub server is polled until it holds one.
		// The sent screen must carry an image, the typing's description, the first action's id and
		// the type, and it must match the copy kept by MXDataManager.
		waitFor("screen on the server", new Callable<Boolean>() {
			public Boolean call() {
				return !server.session(session.serverId).screens.isEmpty();
			}
		});
		MXStubServer.Screen sent = server.session(session.serverId).screens.get(0);
		MXScreen local = session.searchScreen(sent.clientId);
		assertTrue(sent.image.length > 0);
		assertTrue(String.valueOf(sent.annotations).contains("Enter \"Carol\""));
		assertTrue(String.valueOf(sent.annotations).contains(local.actions.get(0).id));
		assertEquals(types(local), types(MXDataManager.sharedInstance().getScreenById(local.screenId)));
		assertTrue(String.valueOf(sent.annotations).contains("type=InputText"));

		// the first screen was emptied by the typing and removed: numbers continue from the last one
		capture();
		// Capture adds an empty screen numbered 2, while the remaining screen is number 1 with its
		// five actions numbered 0 to 4.
		assertEquals("1[0 1 2 3 4 ]2[]", orders(session));
	}

	@Test
	public void captureStopAndContinue() throws Exception {
		login();
		MXSession session = createSession("Capture");
		touch(host.button);
		assertEquals(1, session.screens.size());

		ViewGroup pie = openPie();
		// The dim timer is blocked before Capture, so the pie is closed while a dim task is still
		// waiting; countDown then lets that task run.
		CountDownLatch dimTimer = slowDimTimer();
		// Capture closes the pie twice before the dim timer's first tick.
		assertTrue(pie.getChildAt(1).performClick());
		dimTimer.countDown();
		MXFlashActivity flash = startedActivity(MXFlashActivity.class).get();
		// The flash activity that Capture starts is touched and left before the captured screen is
		// checked; that screen has no actions.
		touch(flash, flash.findViewById(R.id.mainView), 0, true);
		backToHost();
		assertEquals(2, session.screens.size());
		MXScreen captured = session.getLastScreen();
		assertEquals("[]", types(captured));
		// A copy of the captured image is kept under target, and the screenshot file must not be
		// empty.
		Files.copy(Paths.get(captured.getScreenShotPath()), Paths.get("target/MXRecordingTest-capture.png"), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(new File(captured.getScreenShotPath()).length() > 0);

		// Automatic's "Update screen on stop" (on by default) retakes the last screen.
		byte[] shot = Files.readAllBytes(Paths.get(captured.getScreenShotPath()));
		host.editText.setText("Stopped");
		pie = openPie();
		assertTrue(pie.getChildAt(0).performClick());
		// Stop retakes the screenshot into the same path, so its bytes differ after the host text
		// changed. The status is then Stopping, and a tap is no longer recorded.
		assertFalse(Arrays.equals(shot, Files.readAllBytes(Paths.get(captured.getScreenShotPath()))));
		assertEquals(MXHotspot.MXHotspotStatus.Stopping, MXHotspot.status);
		assertFalse(session.isRecording());
		touch(host.button);
		assertEquals("[]", types(session.getLastScreen()));

		// Continue on the pie that Stop left open.
		assertTrue(pie.getChildAt(0).performClick());
		// Continue asks first. The hotspot is hidden while the alert is up, and confirming shows
		// it again, sets Recording and keeps the same session active.
		assertEquals(app.getString(R.string.str_msg_continue_session), alertMessage(host));
		assertEquals("no spot over the confirm", View.GONE, hotspotView().getVisibility());
		confirm(host);
		assertEquals(View.VISIBLE, hotspotView().getVisibility());
		assertEquals(MXHotspot.MXHotspotStatus.Recording, MXHotspot.status);
		assertSame(session, MXDataManager.sharedInstance().getActiveSession());
		touch(host.button);
		// After Continue, the tap leaves the count at 2 and the last screen holds only that tap.
		assertEquals(2, session.screens.size());
		assertEquals("[Tap]", types(session.getLastScreen()));
	}

	@Test
	public void newScreenWhenTheHostPictureChanged() throws Exception {
		login();
		final MXSession session = createSession("Screens");
		touch(host.button);
		touch(host.button);
		// Two touches 550 ms apart, with the host unchanged, stay on one screen.
		assertEquals("[Tap, Tap]", types(session.getLastScreen()));
		// Within 500 ms of the last touch the picture from before it stands for the new one.
		host.editText.setText("One\nTwo\nThree");
		// Without the pause this touch falls inside the 500 ms window, so it joins the old screen
		// even though the text changed. The next touch, made after the pause, sees the new picture
		// and starts screen 2.
		touch(host, host.button, 0, false);
		assertEquals(1, session.screens.size());
		assertEquals("[Tap, Tap, Tap]", types(session.getLastScreen()));
		touch(host.button);
		assertEquals(2, session.screens.size());
		assertEquals("[Tap]", types(session.getLastScreen()));
		// Capture requests less than 500 ms apart make one screen, 500 ms after the last.
		host.editText.setText("Four");
		// The requests are 200 ms apart. 300 ms after the second there is still no new screen,
		// because the delay counts from the last request. Once one screen arrives, 600 ms more
		// produce no second one.
		MXRecorderManager.sharedInstance().automateTakeNewScreen();
		Thread.sleep(200);
		MXRecorderManager.sharedInstance().automateTakeNewScreen();
		Thread.sleep(300);
		idle(10);
		assertEquals(2, session.screens.size());
		waitFor("automatic capture", new Callable<Boolean>() {
			public Boolean call() {
				return session.screens.size() > 2;
			}
		});
		Thread.sleep(600);
		idle(10);
		assertEquals(3, session.screens.size());
	}

	@Test
	public void typingIsFlushedOnDoneTapAndStop() throws Exception {
		login();
		MXSession session = createSession("Typing");
		touch(host.editText);
		host.editText.setText("Eve");
		// The Done key turns the pending typing into an action, and the later tap joins it; Stop
		// turns the unfinished typing into an action before stopping.
		host.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("[InputText Eve]", types(session.screens.toArray(new MXScreen[0])));
		touch(host.button);
		assertEquals("[InputText Eve, Tap]", types(session.screens.toArray(new MXScreen[0])));
		host.editText.setText("Dave");
		assertTrue(openPie().getChildAt(0).performClick());
		assertEquals("[InputText Eve, Tap, InputText Dave]", types(session.screens.toArray(new MXScreen[0])));
		assertEquals(MXHotspot.MXHotspotStatus.Stopping, MXHotspot.status);
	}

	@Test
	public void dateSetInTheHostPickerTakesThePlaceOfItsTap() throws Exception {
		login();
		MXSession session = createSession("Dates");
		// The first date comes with no tap before it; then the tap that opens the picker, and the date.
		host.datePicker.updateDate(2024, 3, 30);
		touch(host.button);
		MXAnnotation tap = session.getLastScreen().actions.get(1);
		host.datePicker.updateDate(2024, 4, 1);
		assertEquals("the host's own listener", "2024-5-1", host.date);
		MXScreen stored = MXDataManager.sharedInstance().getScreenById(session.getLastScreen().screenId);
		assertEquals("[InputText 2024-04-30, InputText 2024-05-01, Tap]", types(stored));
		// The second date is stored before the tap that opened the picker. The tap keeps its id at
		// index 2, and the date has a lower z-index and a creation time that is not later.
		assertEquals(tap.id, stored.actions.get(2).id);
		assertTrue(stored.actions.get(1).zIndex < stored.actions.get(2).zIndex);
		assertTrue(!stored.actions.get(1).createDate.after(stored.actions.get(2).createDate));
	}
}
