package com.peltetia.mexplorer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.peltetia.example.MXExampleHostActivity;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.service.MXService;
import com.peltetia.mexplorer.stubserver.MXStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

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

	@Before
	public void startSdk() throws Exception {
		if (server == null)
			server = MXStubServer.start(0, Paths.get("stubs/server/data.properties"));
		server.reset();
		app = RuntimeEnvironment.getApplication();
		MXConfigs.sharedInstance().setqTestHost(server.baseUrl());
		// The system creates the service that MXApplicationManager.onCreate started, and binds it.
		service = Robolectric.buildService(MXService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MXService.class), service.onBind(null));
		host = Robolectric.buildActivity(MXExampleHostActivity.class).setup().get();
		idle(400);
	}

	@After
	public void resetSdk() throws Exception {
		String[][] statics = {{"hotspot.MXHotspot", "_hotspot"}, {"manager.MXDataManager", "_instance"},
				{"database.MXDatabaseHelper", "_instance"}, {"manager.MXConfigs", "_instance"},
				{"automation.MXRecorderManager", "_instance"}, {"app.MXShareReference", "_instance"},
				{"manager.MXSystemInfoManager", "_instance"}, {"app.MXBaseActivity", "_message"}};
		for (String[] s : statics) {
			Field f = Class.forName("com.peltetia.mexplorer." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		Field counter = Class.forName("com.peltetia.mexplorer.view.MXDialog").getDeclaredField("_showCounter");
		counter.setAccessible(true);
		counter.set(null, 0);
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

	/** Builds the SDK activity that the last startActivity asked for, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> startedActivity(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue("no activity started", intent != null && cls.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, intent).setup();
	}
}
