/*
 * Drives the session screens through the hotspot pie under Robolectric: every test logs in with
 * MXTestBase.login, opens MXCreateSessionActivity from pie button 0, and then checks the local
 * side (MXDataManager's active session, MXHotspot.status, MXConfigs' project) against the stub
 * server's stored sessions. Network answers come on worker threads, so results are awaited with
 * waitFor, which pumps the main looper until a condition holds, while idle only advances looper
 * time. Blocks synchronized on server keep its answer back, so a screen can be recreated while a
 * request is still in flight.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.hotspot.MXHotspot.MXHotspotStatus;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.stubserver.MXStubServer;
import com.peltetia.mexplorer.view.MXAlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.concurrent.Callable;

/** Choose a project; create a new session or start a planned one; recording starts. */
public class MXSessionTest extends MXTestBase {

	/** The session clock is a timer thread that outlives the test; it is stopped before the SDK is reset. */
	private static void assertRecording(MXSession session) throws Exception {
		assertNotNull(session);
		assertTrue(session.isRecording());
		assertEquals(MXHotspotStatus.Recording, MXHotspot.status);
		// The duration is sampled and then real time passes, because the timer thread counts
		// wall-clock time that idling the looper does not advance; idle(100) then runs whatever
		// the tick posted to the main thread.
		int before = session.duration;
		Thread.sleep(2100);
		idle(100);
		assertTrue("clock runs", session.duration > before);
	}

	private static ListView filledList(final MXCreateSessionActivity activity, final int id) throws Exception {
		// Polls until the list is on screen with at least one item, since its items arrive from a
		// server answer; the view is looked up again after the wait and returned.
		waitFor("list filled", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(id);
				return list != null && list.isShown() && list.getCount() > 0;
			}
		});
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void switchProjectFromTheTitle() throws Exception {
		login();
		MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		final TextView title = activity.getTitleTextView();
		assertEquals("Web Shop", title.getText().toString());
		// The left button leaves selection; the title opens it again, closing the keyboard.
		assertTrue(title.performClick());
		idle(300);
		activity.getLeftButton().performClick();
		idle(300);
		activity.findViewById(R.id.tabCreateNew).performClick();
		// tap sends touch down and up events, so the field takes focus and shows the soft keyboard
		// that the shadowed InputMethodManager reports.
		tap(activity.findViewById(R.id.titleEditText));
		ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		assertTrue(keyboard.isSoftInputVisible());
		assertTrue(title.performClick());
		idle(300);
		assertEquals(activity.getString(R.string.select_working_project), title.getText().toString());
		assertFalse(keyboard.isSoftInputVisible());
		ListView projects = filledList(activity, R.id.projectList);
		StringBuilder names = new StringBuilder();
		// Builds one "name," entry per visible row, or "name (red)," when the row's text is red;
		// the expected string has the current project marked red and only two rows.
		for (int i = 0; i < projects.getChildCount(); i++) {
			TextView row = (TextView) projects.getChildAt(i).findViewById(R.id.projectName);
			names.append(row.getText()).append(row.getCurrentTextColor() == Color.RED ? " (red)," : ",");
		}
		// Legacy CRM is view-only for alice, so it is not a working project.
		assertEquals("Web Shop (red),Mobile Banking,", names.toString());
		// Row 1 is Mobile Banking; the title changes only once the switch completes
		// asynchronously, and afterwards MXConfigs holds its id, 40.
		projects.performItemClick(projects.getChildAt(1), 1, 0);
		waitFor("back on the session screen", new Callable<Boolean>() {
			public Boolean call() {
				return "Mobile Banking".contentEquals(title.getText());
			}
		});
		assertEquals("40", MXConfigs.sharedInstance().getProject().projectId);
	}

	/** The device turns while a request runs (the server holds its answer): selection, then a failing create. */
	@Test
	public void turningTheDeviceWhileRequestsRun() throws Exception {
		login();
		MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		assertTrue(activity.getTitleTextView().performClick());
		idle(300);
		ListView projects = filledList(activity, R.id.projectList);
		// The item click sends its request while the server's lock is held, so the activity is
		// recreated before any answer arrives and the new instance must fill its list again.
		synchronized (server) {
			projects.performItemClick(projects.getChildAt(1), 1, 0);
			activity = (MXCreateSessionActivity) sdkController.recreate().get();
		}
		// Views from before recreate belong to the destroyed instance, so the list is looked up on
		// the new one.
		projects = filledList(activity, R.id.projectList);
		projects.performItemClick(projects.getChildAt(0), 0, 0);
		final TextView title = activity.getTitleTextView();
		waitFor("back on the session screen", new Callable<Boolean>() {
			public Boolean call() {
				return "Web Shop".contentEquals(title.getText());
			}
		});

		activity.findViewById(R.id.tabCreateNew).performClick();
		((EditText) activity.findViewById(R.id.titleEditText)).setText("Checkout");
		// From here every POST to /api/sessions is answered with 503 and "Server down" until
		// clearFails is called.
		server.fail("POST", "/api/sessions", 503, "Server down");
		final MXSession pending;
		synchronized (server) {
			assertTrue(activity.findViewById(R.id.createButton).performClick());
			// The local session exists as soon as Create is clicked, before any answer; its id is
			// kept so its removal can be checked after the recreate.
			pending = MXDataManager.sharedInstance().getActiveSession();
			sdkController.recreate();
		}
		// The refusal arrives after the screen that sent the request was recreated, and the local
		// session must still be dropped.
		waitFor("session dropped", new Callable<Boolean>() {
			public Boolean call() {
				return MXDataManager.sharedInstance().getSessionById(pending.sessionId) == null;
			}
		});
	}

	@Test
	public void createTwoSessionsOneAfterTheOther() throws Exception {
		login();
		MXSession first = createSession("Checkout");
		assertRecording(first);
		assertEquals("Checkout", server.session(first.serverId).title);
		// createSession fills 0 h and 30 min, which the server stores as 30 × 60 = "1800" seconds.
		assertEquals("1800", server.session(first.serverId).plannedDuration);
		// Stop, then Complete and confirm.
		tap(openPie().getChildAt(0));
		idle(600);
		// The pie is reopened after Stop and its button 1 taken; performClick returns true only
		// when the view has a click listener.
		assertTrue(openPie().getChildAt(1).performClick());
		idle(300);
		for (Fragment f : host.getFragmentManager().getFragments())
			if (f instanceof MXAlertDialog)
				f.getView().findViewById(R.id.rightButton).performClick();
		// Completion is asynchronous; the hotspot goes back to New, the same status a fresh start
		// shows, before the second create begins.
		waitFor("completed", new Callable<Boolean>() {
			public Boolean call() {
				return MXHotspot.status == MXHotspotStatus.New;
			}
		});
		idle(1000);
		MXSession second = createSession("Search");
		assertRecording(second);
		MXStubServer.Session one = server.session(first.serverId), two = server.session(second.serverId);
		// Joining both records into one string makes a failure show the status and title of each
		// session at once.
		assertEquals("completed Checkout, running Search", one.status + " " + one.title + ", " + two.status + " " + two.title);
	}

	@Test
	public void startPlannedSession() throws Exception {
		login();
		MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		ListView planned = filledList(activity, R.id.plannedSessionList);
		assertEquals("Checkout regression", ((TextView) planned.getChildAt(0).findViewById(R.id.sessionName)).getText().toString());
		assertEquals(2, planned.getCount());
		// Picking a planned session starts it without the Create New tab and closes the screen;
		// the local session then carries the server's id 501 and its planned 5400.
		planned.performItemClick(planned.getChildAt(0), 0, 0);
		waitFinishing(activity);
		backToHost();
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		assertEquals("501", session.serverId);
		assertEquals(5400, session.plannedDuration);
		assertEquals("running", server.session("501").status);
		assertTrue(server.session("501").planned);
		assertRecording(session);
	}

	/** Create is enabled only with title, hours and minutes; 0 h 0 min is 5400 s; a failed create leaves nothing. */
	@Test
	public void createRulesAndServerFailure() throws Exception {
		login();
		final MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		activity.findViewById(R.id.tabCreateNew).performClick();
		View create = activity.findViewById(R.id.createButton);
		EditText title = (EditText) activity.findViewById(R.id.titleEditText);
		EditText hours = (EditText) activity.findViewById(R.id.plannedDurationHourText);
		EditText minutes = (EditText) activity.findViewById(R.id.plannedDurationMinuteText);
		// With an empty title Create is off; setting only the title turns it on, so the hour and
		// minute fields start out filled.
		assertFalse(create.isEnabled());
		title.setText("Checkout");
		assertTrue(create.isEnabled());
		hours.setText("");
		assertFalse(create.isEnabled());
		// Zero counts as filled: only an empty hour or minute field turns Create off.
		hours.setText("0");
		minutes.setText("");
		assertFalse(create.isEnabled());
		minutes.setText("0");
		assertTrue(create.isEnabled());
		title.setText("");
		assertFalse(create.isEnabled());
		title.setText("Checkout");

		server.fail("POST", "/api/sessions", 503, "Server down");
		assertTrue(create.performClick());
		// The local session exists right after the click, before the 503 answer comes back.
		MXSession pending = MXDataManager.sharedInstance().getActiveSession();
		assertNotNull(pending);
		waitFor("message", new Callable<Boolean>() {
			public Boolean call() {
				return alertMessage(activity) != null;
			}
		});
		assertEquals("Server down", alertMessage(activity));
		// After the refusal the local session is gone, the screen stays open for another try and
		// the hotspot remains at New.
		assertNull(MXDataManager.sharedInstance().getSessionById(pending.sessionId));
		assertFalse(activity.isFinishing());
		assertEquals(MXHotspotStatus.New, MXHotspot.status);

		server.clearFails();
		// The retry is sent with both fields still at 0, and the screen closes once the server
		// accepts it.
		assertTrue(create.performClick());
		waitFinishing(activity);
		assertEquals("5400", server.session(MXDataManager.sharedInstance().getActiveSession().serverId).plannedDuration);
	}
}
