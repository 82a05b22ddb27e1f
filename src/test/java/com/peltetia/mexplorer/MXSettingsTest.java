/*
 * Exercises the Settings screen reached from the pie's More button while playing the system's
 * part: openRow builds the activity a row's more button started and pauses Settings, and closeRow
 * pauses that activity, resumes Settings and destroys it, so Settings shows changed values on its
 * rows afterwards. Device input is synthesized, an accelerometer event for a shake and touch
 * events for the project wheel. The longest test uses restartSdk, which keeps stored settings,
 * database and server state, to check that Always On and shake persist across an app start and act
 * on it. Other tests cover Information, the project list Settings fetches and when logout is
 * offered.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.app.MXInformationActivity;
import com.peltetia.mexplorer.app.MXSettingAlwaysOnProjectActivity;
import com.peltetia.mexplorer.app.MXSettingsActivity;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonType;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.stubserver.MXStubServer;
import com.peltetia.mexplorer.view.MXAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** Settings from the hotspot's More, the always-on project, information and logout. */
public class MXSettingsTest extends MXTestBase {

	/**
	 * Index of the More button among the pie's child views.
	 */
	private static final int MORE = 3;

	/** Opens Settings from More and waits until its project list is loaded. */
	private MXSettingsActivity openSettings() throws Exception {
		final MXSettingsActivity settings = openFromPie(MORE, MXSettingsActivity.class);
		waitFor("project list", new Callable<Boolean>() {
			public Boolean call() {
				// Loading is judged by the indicator alone: any visibility other than VISIBLE
				// counts as the list being loaded.
				return settings.findViewById(R.id.indicator).getVisibility() != View.VISIBLE;
			}
		});
		idle(100);
		return settings;
	}

	/** Taps the row's more button and builds the screen it starts over Settings. */
	private <T extends Activity> ActivityController<T> openRow(MXSettingsActivity settings, int row, Class<T> cls) {
		// performClick returning true means the row's more button has a click listener;
		// getNextStartedActivity also removes the intent it returns, so each call consumes one
		// start.
		assertTrue(((ListView) settings.findViewById(R.id.listView)).getChildAt(row).findViewById(R.id.moreBtn).performClick());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Settings is paused before the new screen is built, as the system pauses the old activity
		// first; setup then creates, starts and resumes it.
		sdkController.pause();
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Closes a screen opened over Settings; Settings comes back to the front. */
	private void closeRow(ActivityController<? extends Activity> row) {
		// The order follows the system: the row screen pauses, Settings resumes, and only then is
		// the row screen stopped and destroyed; Settings' rows are read after this, for example
		// the Always On state turning to ON.
		row.get().findViewById(R.id.closeButton).performClick();
		row.pause();
		sdkController.resume();
		row.stop().destroy();
		idle(200);
	}

	private static String rowText(MXSettingsActivity settings, int row, int id) {
		// Rows are taken by child position, which matches the item index only while every row is
		// on screen, as with the three rows here.
		return ((TextView) ((ListView) settings.findViewById(R.id.listView)).getChildAt(row).findViewById(id)).getText().toString();
	}

	private static ToggleButton shakeToggle(MXSettingsActivity settings) {
		// Row 1 is the shake setting; its toggle is read and clicked directly in the list.
		return (ToggleButton) ((ListView) settings.findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.toggleButton);
	}

	/** Drags the wheel up by one item, as a finger does. */
	private static void dragWheelUp(View wheel) {
		// step, a fifth of the wheel's height, is taken as one item: six moves of step/5 each, 20
		// ms apart, end 6/5 of a step above the start, e.g. with height 500 step is 100 and the
		// finger ends 120 px higher; idle(1000) lets the wheel's motion finish.
		int x = wheel.getWidth() / 2, y = wheel.getHeight() / 2, step = wheel.getHeight() / 5;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 6; i++)
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * step / 5f, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - 6 * step / 5f, 0));
		idle(1000);
	}

	/** A strong accelerometer reading, as a shake of the device gives; the next shake comes after a pause. */
	private void shake() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The event reaches the listeners registered on the shadow sensor manager for the
		// accelerometer that bootSdk added.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {30, 12, 9.8f}).build(), accelerometer);
		idle(1100);
	}

	@Test
	public void alwaysOnProjectAndShakeSurviveReopeningAndTakeEffect() throws Exception {
		login();
		// Both off: a restart starts no session and a shake leaves the spot.
		restartSdk();
		shake();
		assertNull(MXDataManager.sharedInstance().getActiveSession());
		assertEquals(View.VISIBLE, hotspotView().getVisibility());
		MXSettingsActivity settings = openSettings();
		assertEquals("alice", ((TextView) settings.findViewById(R.id.userName)).getText().toString());
		// The user row shows the logged-in name, and the list holds exactly three setting rows.
		assertEquals(3, ((ListView) settings.findViewById(R.id.listView)).getChildCount());
		assertEquals("Always On", rowText(settings, 0, R.id.settingName));
		assertEquals("Shake to show or hide the hotspot", rowText(settings, 1, R.id.settingName));
		assertEquals("Information", rowText(settings, 2, R.id.settingName));
		assertEquals("OFF", rowText(settings, 0, R.id.settingState));

		ActivityController<MXSettingAlwaysOnProjectActivity> alwaysOn = openRow(settings, 0, MXSettingAlwaysOnProjectActivity.class);
		Activity screen = alwaysOn.get();
		// With Always On off the project choice is hidden; the toggle click shows it with the
		// current working project preselected.
		assertEquals(View.GONE, screen.findViewById(R.id.projectGroup).getVisibility());
		screen.findViewById(R.id.alwayson).findViewById(R.id.toggleButton).performClick();
		TextView projectName = (TextView) screen.findViewById(R.id.projectName);
		assertEquals("Web Shop", projectName.getText().toString());
		projectName.performClick();
		idle(100);
		// The wheel picker is found by its tag on the screen's decor view; moving it up by one
		// item selects the next project, Mobile Banking.
		dragWheelUp(screen.getWindow().getDecorView().findViewWithTag("wheelView"));
		assertEquals("Mobile Banking", projectName.getText().toString());
		closeRow(alwaysOn);
		assertEquals("ON", rowText(settings, 0, R.id.settingState));
		// Shake is switched on directly in the list; once Settings is closed and the host is back,
		// each shake toggles the spot.
		shakeToggle(settings).performClick();
		settings.findViewById(R.id.closeButton).performClick();
		backToHost();
		shake();
		assertEquals("a shake hides the spot", View.GONE, hotspotView().getVisibility());
		shake();
		assertEquals("the next shows it", View.VISIBLE, hotspotView().getVisibility());

		// The app starts again: the user's settings are read back, and Always On records in Mobile Banking.
		server.fail("POST", "/api/sessions", 503, "Session service down");
		// the server answers once the host is up: the refusal shows on the active screen
		synchronized (server) {
			// restartSdk reloads the stored user's settings before booting, so Always On acts
			// during the boot; the toast announcing the automatic session is already there when
			// the restart returns.
			restartSdk();
		}
		assertEquals(app.getString(R.string.str_msg_starting_auto_session_inprogress), ShadowToast.getTextOfLatestToast());
		waitFor("refusal", new Callable<Boolean>() {
			public Boolean call() {
				return alertMessage(host) != null;
			}
		});
		assertEquals("Session service down", alertMessage(host));
		// The 503 leaves no local session behind, so a later restart can start one from scratch.
		assertNull("no local session", MXDataManager.sharedInstance().getActiveSession());
		server.clearFails();
		// With the failure cleared, the next restart's automatic session reaches Recording.
		restartSdk();
		waitFor("recording", new Callable<Boolean>() {
			public Boolean call() {
				return MXHotspot.status == MXHotspot.MXHotspotStatus.Recording;
			}
		});
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		assertTrue(session.isRecording());
		MXStubServer.Session onServer = server.session(session.serverId);
		// The automatic session belongs to project 40, takes the project's name as its title and
		// asks for 5400 seconds, the value the create screen also sends for 0 h 0 min.
		assertEquals("40", onServer.projectId);
		assertEquals("Mobile Banking", onServer.title);
		assertEquals("5400", onServer.plannedDuration);
		// Mobile Banking became the working project with its settings: Time Tracking and Information show it.
		openTimeTracking();
		// idle lets the time tracking screen load before the session's first timeline entry is
		// read.
		idle(1500);
		assertEquals("tt40a", session.get_pieChartTimeLine().get(0).getTimeTypeId());
		backToHost();
		settings = openSettings();
		// Information is built and read without being closed; its group 1, first row, holds the
		// project name.
		ExpandableListAdapter info = ((ExpandableListView) openRow(settings, 2, MXInformationActivity.class).get().findViewById(R.id.listView)).getExpandableListAdapter();
		assertEquals(new Pair<String, String>("Project Name", "Mobile Banking"), info.getChild(1, 0));
		assertEquals("ON", rowText(settings, 0, R.id.settingState));
		// After the restart the screens read the stored user settings back: Always On is ON, shake
		// is checked and the project id is 40.
		assertTrue(shakeToggle(settings).isChecked());
		screen = openRow(settings, 0, MXSettingAlwaysOnProjectActivity.class).get();
		assertTrue(((ToggleButton) screen.findViewById(R.id.alwayson).findViewById(R.id.toggleButton)).isChecked());
		assertEquals("Mobile Banking", ((TextView) screen.findViewById(R.id.projectName)).getText().toString());
		assertEquals("40", MXConfigs.sharedInstance().getUserSettings().getProjectId());
	}

	@Test
	public void informationShowsUserSessionAppAndDevice() throws Exception {
		login();
		MXSession session = createSession("Checkout");
		MXSettingsActivity settings = openSettings();
		ActivityController<MXInformationActivity> info = openRow(settings, 2, MXInformationActivity.class);
		ExpandableListAdapter adapter = ((ExpandableListView) info.get().findViewById(R.id.listView)).getExpandableListAdapter();
		// All children of all groups go into one map keyed by label, so a label repeated in two
		// groups keeps the last value; the group names are checked as a set, ignoring order and
		// extra groups.
		HashMap<String, String> rows = new HashMap<String, String>();
		ArrayList<String> groups = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			groups.add(((Pair<?, ?>) adapter.getGroup(g)).first.toString());
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				@SuppressWarnings("unchecked")
				Pair<String, String> row = (Pair<String, String>) adapter.getChild(g, c);
				rows.put(row.first, row.second);
			}
		}
		assertTrue(groups.toString(), groups.containsAll(Arrays.asList("USER INFORMATION", "SESSION INFORMATION",
				"APPLICATION INFORMATION", "SYSTEM INFORMATION", "NETWORK INFORMATION")));
		assertEquals(server.baseUrl(), rows.get("qTest Host"));
		assertEquals("alice", rows.get("UserName"));
		assertEquals("Web Shop", rows.get("Project Name"));
		assertEquals("Checkout", rows.get("Title"));
		// The captured-screens row shows the local session's screen count as text.
		assertEquals(String.valueOf(session.screens.size()), rows.get("Captured Screens"));
		assertEquals("mExplorer", rows.get("App Name"));
		assertEquals("1.0", rows.get("App Version"));
		assertEquals("com.peltetia.mexplorer", rows.get("App Bundle"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, rows.get("Model"));
		assertTrue(rows.get("OS").contains("API " + Build.VERSION.SDK_INT));
		// Resolution must be two numbers joined by " x ", such as "480 x 800"; RAM only has to be
		// non-empty.
		assertTrue(rows.get("Resolution").matches("\\d+ x \\d+"));
		assertFalse(rows.get("Total RAM").isEmpty());
		// The list shows these values on its rows.
		TextView firstValue = (TextView) ((ExpandableListView) info.get().findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.infoValue);
		assertEquals(server.baseUrl(), firstValue.getText().toString());
	}

	@Test
	public void logoutClearsTheTokenAndThePieShowsNotLogin() throws Exception {
		login();
		MXSettingsActivity settings = openSettings();
		View logout = settings.findViewById(R.id.logoutButton);
		// With no active session the logout button is visible; in the last test an active session
		// makes it INVISIBLE.
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		assertEquals(settings.getString(R.string.str_msg_logout), alertMessage(settings));
		// Logout asks for confirmation; clicking the dialog's right button confirms, and Settings
		// then finishes.
		for (Fragment f : settings.getFragmentManager().getFragments())
			if (f instanceof MXAlertDialog)
				f.getView().findViewById(R.id.rightButton).performClick();
		idle(300);
		assertTrue(settings.isFinishing());
		backToHost();
		assertNull(MXConfigs.sharedInstance().getToken());
		// Logging out clears the stored token and turns the first pie button back into NotLogin,
		// as on a fresh start.
		assertEquals(MXHotspotButtonType.MXHotspotButtonTypeNotLogin, MXHotspot.sharedInstance().getSmallPieButtons().get(0).type);
	}

	@Test
	public void firstOpeningKeepsProjectsTheUserCanViewAndEdit() throws Exception {
		login();
		// A restart keeps the credentials but no project list, so Settings fetches it.
		MXConfigs.sharedInstance().loadUserSettings("alice");
		// After the reload the user's settings hold no project list at all, not an empty one.
		assertNull(MXConfigs.sharedInstance().getUserSettings().getUserProjectList());
		openSettings();
		ArrayList<MXProject> projects = MXConfigs.sharedInstance().getUserSettings().getUserProjectList();
		// The fetch stores two projects, in the order 12 then 40.
		assertEquals(2, projects.size());
		assertEquals("12", projects.get(0).projectId);
		assertEquals("40", projects.get(1).projectId);
	}

	@Test
	public void noLogoutWhileASessionIsActive() throws Exception {
		login();
		createSession("Checkout");
		MXSettingsActivity settings = openSettings();
		// INVISIBLE, not GONE: the button keeps its place in the layout but is not shown.
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.logoutButton).getVisibility());
	}
}
