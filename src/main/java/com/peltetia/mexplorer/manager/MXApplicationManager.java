/*
 * The host's Application: onCreate sets up the SDK singletons and starts MXService. The activity
 * callbacks then keep two weak references, one to the resumed activity and one to the last resumed
 * activity outside the SDK package. They also move the hotspot window to each resumed activity and
 * take it off each paused one. The references are weak so the tracking does not keep finished
 * activities in memory.
 */
package com.peltetia.mexplorer.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.peltetia.mexplorer.automation.MXAutomationManager;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.service.MXService;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.lang.ref.WeakReference;

/**
 * The SDK's Application: a host names it (or a subclass) in its manifest. It starts the SDK and
 * tracks the resumed activity and the last resumed host activity, which is the one recorded.
 */
public class MXApplicationManager extends Application implements Application.ActivityLifecycleCallbacks {

	private static MXApplicationManager _instance;

	private WeakReference<Activity> _activeActivity;
	private WeakReference<Activity> _recordingActivity;

	public static MXApplicationManager sharedInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so the setup below and anything it starts can already use sharedInstance.
		_instance = this;
		registerActivityLifecycleCallbacks(this);
		MXConfigs.initWithAppContext(this);
		MXRecorderManager.initWithAppContext(this);
		// MXConfigs must be set up by the line above before its settings are read.
		MXConfigs.sharedInstance().loadUserSettings(MXConfigs.sharedInstance().getqTestUsername());
		startService(new Intent(this, MXService.class));
		MXLog.Log(LogType.General, "MXApplicationManager started");
	}

	/**
	 * The SDK's own activities live in the SDK package; they are never recorded.
	 */
	public static boolean isMXActivityName(String name) {
		// A plain package prefix check; a null name counts as a host activity.
		return name != null && name.startsWith("com.peltetia.mexplorer");
	}

	public Activity getActiveActivity() {
		return _activeActivity == null ? null : _activeActivity.get();
	}

	public String getActiveActivityName() {
		Activity activity = getActiveActivity();
		return activity == null ? null : activity.getClass().getName();
	}

	public String getActiveActivitySimpleName() {
		Activity activity = getActiveActivity();
		return activity == null ? null : activity.getClass().getSimpleName();
	}

	public Activity getRecordingActivity() {
		return _recordingActivity == null ? null : _recordingActivity.get();
	}

	public DisplayMetrics getDisplayMetric() {
		return getResources().getDisplayMetrics();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		_activeActivity = new WeakReference<Activity>(activity);
		MXAutomationManager.onActivityResumed(activity);
		// SDK screens are skipped, so the recorded activity stays the host screen underneath them.
		if (!isMXActivityName(activity.getClass().getName()))
			_recordingActivity = new WeakReference<Activity>(activity);
		// Before MXService has created the hotspot, the service adds it itself.
		if (MXHotspot.sharedInstance() != null)
			MXHotspot.sharedInstance().updateWindowManager(activity, true);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (MXHotspot.sharedInstance() != null)
			MXHotspot.sharedInstance().updateWindowManager(activity, false);
		// Cleared only if it is still the tracked one, so a newer resumed activity is not lost.
		if (getActiveActivity() == activity)
			_activeActivity = null;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The recording reference is dropped only when that activity is destroyed, not when it
		// pauses.
		if (getRecordingActivity() == activity)
			_recordingActivity = null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
