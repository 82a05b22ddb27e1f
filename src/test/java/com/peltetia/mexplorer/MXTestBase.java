package com.peltetia.mexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Fragment;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltetia.example.MXExampleHostActivity;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXFlashActivity;
import com.peltetia.mexplorer.editor.view.MXPieChartActivity;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkCommunicator;
import com.peltetia.mexplorer.service.MXService;
import com.peltetia.mexplorer.stubserver.MXStubServer;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXListViewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Boots the SDK as a host app does (MXApplicationManager from the manifest, MXService started),
 * with the stub server up, and resets the SDK's singletons after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MXTestBase {

	protected static MXStubServer server;
	protected Application app;
	protected MXService service;
	protected MXExampleHostActivity host;
	protected ActivityController<MXExampleHostActivity> hostController;
	protected ActivityController<? extends Activity> sdkController;

	@Before
	public void startSdk() throws Exception {
		if (server == null)
			server = MXStubServer.start(0, Paths.get("stubs/server/data.properties"));
		server.reset();
		clearDataStatics();
		app = RuntimeEnvironment.getApplication();
		MXConfigs.sharedInstance().setqTestHost(server.baseUrl());
		bootSdk();
	}

	/** The app starts again for the stored tester: its settings, its database and the stub server's state stay. */
	protected void restartSdk() throws Exception {
		hostController.pause().stop().destroy();
		// The old process's service and its sensor listener are gone.
		ShadowSensorManager.reset();
		clearDataStatics();
		clearStatics(new String[][] {{"hotspot.MXHotspot", "_hotspot"}});
		MXConfigs.sharedInstance().loadUserSettings(MXConfigs.sharedInstance().getqTestUsername());
		bootSdk();
	}

	private void bootSdk() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The system creates the service that MXApplicationManager.onCreate started, and binds it.
		service = Robolectric.buildService(MXService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MXService.class), service.onBind(null));
		hostController = Robolectric.buildActivity(MXExampleHostActivity.class).setup();
		host = hostController.get();
		idle(400);
	}

	@After
	public void resetSdk() throws Exception {
		// A recording session's clock would outlive the test.
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		if (session != null && session.isRecording())
			session.stopRecording();
		// Requests still in flight, and their answers, end here: in the next test their database
		// work could open a second connection to its database while the statics are cleared.
		Field executor = MXNetworkCommunicator.class.getDeclaredField("_executor");
		executor.setAccessible(true);
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) executor.get(MXNetworkCommunicator.sharedInstance());
		waitFor("requests done", new Callable<Boolean>() {
			public Boolean call() {
				return requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			}
		});
		clearDataStatics();
		clearStatics(new String[][] {{"hotspot.MXHotspot", "_hotspot"}, {"manager.MXConfigs", "_instance"},
				{"automation.MXRecorderManager", "_instance"}, {"app.MXShareReference", "_instance"},
				{"manager.MXSystemInfoManager", "_instance"}, {"app.MXBaseActivity", "_message"}});
		Field counter = Class.forName("com.peltetia.mexplorer.view.MXDialog").getDeclaredField("_showCounter");
		counter.setAccessible(true);
		counter.set(null, 0);
	}

	/** Also before each test: a timer of an earlier test's screen may have reopened the old database. */
	private static void clearDataStatics() throws Exception {
		clearStatics(new String[][] {{"manager.MXDataManager", "_instance"}, {"database.MXDatabaseHelper", "_instance"}});
	}

	private static void clearStatics(String[][] statics) throws Exception {
		for (String[] s : statics) {
			Field f = Class.forName("com.peltetia.mexplorer." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper for the given time. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (network answers arrive on worker threads). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The hotspot's window view: child 0 is the pie, child 1 the spot. */
	protected static ViewGroup hotspotView() throws Exception {
		Field f = MXHotspot.class.getDeclaredField("hotspotView");
		f.setAccessible(true);
		return (ViewGroup) f.get(MXHotspot.sharedInstance());
	}

	protected static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Taps the spot and returns the open pie, whose children are the button views. */
	protected static ViewGroup openPie() throws Exception {
		ViewGroup spot = hotspotView();
		tap(spot.getChildAt(1));
		idle(600);
		return (ViewGroup) spot.getChildAt(0);
	}

	/** Taps the pie button at index and builds the SDK activity it starts. */
	protected <T extends Activity> T openFromPie(int index, Class<T> cls) throws Exception {
		assertTrue(openPie().getChildAt(index).performClick());
		return startedActivity(cls).get();
	}

	/** Types into the login screen and taps Log in, as a tester does. */
	protected MXCreateSessionActivity typeLogin(String user, String password) throws Exception {
		MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		((EditText) activity.findViewById(R.id.qTestHostEditText)).setText(server.baseUrl());
		((EditText) activity.findViewById(R.id.qTestUserEditText)).setText(user);
		((EditText) activity.findViewById(R.id.qTestPassEditText)).setText(password);
		Button login = (Button) activity.findViewById(R.id.loginBtn);
		if (login.isEnabled())
			login.performClick();
		return activity;
	}

	protected void login() throws Exception {
		waitFinishing(typeLogin("alice", "alice123"));
		backToHost();
	}

	protected static void waitFinishing(final Activity activity) throws Exception {
		waitFor("activity finishing", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** Creates a session on the Create New tab (0 h 30 min unless given) and returns to the host, recording. */
	protected MXSession createSession(String title) throws Exception {
		return createSession(title, "30");
	}

	protected MXSession createSession(String title, String minutes) throws Exception {
		MXCreateSessionActivity activity = openFromPie(0, MXCreateSessionActivity.class);
		activity.findViewById(R.id.tabCreateNew).performClick();
		((EditText) activity.findViewById(R.id.titleEditText)).setText(title);
		((EditText) activity.findViewById(R.id.plannedDurationHourText)).setText("0");
		((EditText) activity.findViewById(R.id.plannedDurationMinuteText)).setText(minutes);
		assertTrue(activity.findViewById(R.id.createButton).performClick());
		waitFinishing(activity);
		backToHost();
		return MXDataManager.sharedInstance().getActiveSession();
	}

	/** The hotspot's Capture button, then the flash screen fades away. */
	protected void capture() throws Exception {
		openFromPie(1, MXFlashActivity.class);
		idle(1000);
		backToHost();
	}

	/** Edit, then the chooser's second item (time tracking); builds the pie screen it starts. */
	protected MXPieChartActivity openTimeTracking() throws Exception {
		assertTrue(openPie().getChildAt(2).performClick());
		idle(400);
		for (Fragment f : host.getFragmentManager().getFragments())
			if (f instanceof MXListViewDialog) {
				ListView list = (ListView) f.getView().findViewById(R.id.listAction);
				assertTrue(list.performItemClick(list.getChildAt(1), 1, 1));
			}
		idle(400);
		return startedActivity(MXPieChartActivity.class).get();
	}

	/** Logs in, records a session with the given number of captured screens and stops it. */
	protected MXSession stoppedSessionWithScreens(String title, int count) throws Exception {
		login();
		MXSession session = createSession(title);
		for (int i = 0; i < count; i++)
			capture();
		assertEquals(count, session.screens.size());
		assertTrue(openPie().getChildAt(0).performClick());
		idle(400);
		assertEquals(MXHotspot.MXHotspotStatus.Stopping, MXHotspot.status);
		return session;
	}

	/** The message of the alert dialog shown over the activity, or null. */
	protected static String alertMessage(Activity activity) {
		idle(100);
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof MXAlertDialog && f.getView() != null)
				return ((TextView) f.getView().findViewById(R.id.messageTextView)).getText().toString();
		return null;
	}

	/** Builds the SDK activity that the last startActivity asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> startedActivity(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue("no activity started", intent != null && cls.getName().equals(intent.getComponent().getClassName()));
		hostController.pause();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sdkController = controller;
		return controller;
	}

	/** The SDK activity goes away and the host comes back to the front, as the system does. */
	protected void backToHost() {
		sdkController.pause();
		hostController.resume();
		sdkController.stop().destroy();
		idle(400);
	}
}
