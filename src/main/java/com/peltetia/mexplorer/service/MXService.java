/*
 * Runs as a sticky background service that keeps the floating hotspot in step with the active
 * session. At creation it restores the hotspot state from the stored active session, registers a
 * shake detector and may start an automatic session. After that it reacts to hotspot taps, to
 * message codes arriving on its bound Messenger, and to dialog and completion callbacks. These
 * paths all set the static MXHotspot.status: New with no session, Recording while one records,
 * Stopping after a stop. The handler uses the main looper, so messages and delayed work run on the
 * UI thread.
 */
package com.peltetia.mexplorer.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXFlashActivity;
import com.peltetia.mexplorer.app.MXSettingsActivity;
import com.peltetia.mexplorer.app.fragment.MXSessionFragment;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.editor.MXEditorActivity;
import com.peltetia.mexplorer.editor.view.MXPieChartActivity;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.hotspot.MXHotspot.MXHotspotStatus;
import com.peltetia.mexplorer.hotspot.MXHotspotButton;
import com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonType;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXGeneralSettings;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXSession.CompleteSessionStatusCode;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXGetProjectSettingConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum.MXSessionState;
import com.peltetia.mexplorer.util.MXEnum.MXTheme;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXCompleteSessionProgressDialog;
import com.peltetia.mexplorer.view.MXDialog;
import com.peltetia.mexplorer.view.MXListViewDialog;

/**
 * Owns the hotspot: creates it, acts on its buttons and on the messages the SDK screens send.
 * Message codes: 0 an SDK screen is in front, 1 and 11 it is gone, 3 a session was created, 9
 * logout, 10 the session was ended elsewhere.
 */
public class MXService extends Service implements MXHotspot.MXHotspotActionDelegate, MXDialog.MXDialogListener,
		MXCompleteSessionProgressDialog.MXCompleteSessionProgressListener, MXRecorderManager.IStopRecording {

	/**
	 * The pause before onDialogDismiss decides whether the spot may reappear.
	 */
	private static final int SHOW_HOTSPOT_DELAY_MS = 300;
	private static final int WEB_STOP_DELAY_MS = 500;
	/**
	 * The shake threshold is a multiple of earth gravity: the acceleration vector's length must
	 * reach 2.5 × 9.81, about 24.5 m/s².
	 */
	private static final float SHAKE_GRAVITY = 2.5f;
	/**
	 * Minimum gap between two counted shakes, measured on the uptime clock.
	 */
	private static final int SHAKE_GAP_MS = 1000;

	/**
	 * Bound to the main looper, so every client's message reaches onServiceMessage on the UI
	 * thread, where the hotspot is touched.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onServiceMessage(msg.what);
		}
	};
	/**
	 * onBind returns its binder, and clients send their message codes through it.
	 */
	private final Messenger _messenger = new Messenger(_handler);

	/** What the open confirm dialog is asking about: Continue or Complete. */
	private MXHotspotButtonType _confirmType;

	/**
	 * Uptime of the last shake that toggled the hotspot; 0 before the first.
	 */
	private long _lastShake;

	/** Shake (Settings): while it is on, a shake of the device hides the spot and the next one shows it. */
	private final SensorEventListener _shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// values hold acceleration in m/s² along x, y and z including gravity, so a device at
			// rest reads about 9.81 in total.
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// One shake gives a burst of strong readings; it counts once.
			if (!MXConfigs.sharedInstance().getUserSettings().isToggleShakeEnable()
					|| Math.sqrt(x * x + y * y + z * z) < SHAKE_GRAVITY * SensorManager.GRAVITY_EARTH
					|| SystemClock.uptimeMillis() - _lastShake < SHAKE_GAP_MS)
				return;
			// Recorded only for a counted shake, so the 1 s gap runs from the last toggle, not
			// from the last strong reading.
			_lastShake = SystemClock.uptimeMillis();
			MXHotspot hotspot = MXHotspot.sharedInstance();
			// A hidden spot is shown again only while no SDK screen is in front; a visible one is
			// always hidden.
			if (hotspot.isVisible())
				hotspot.hideHotspot();
			else if (!MXApplicationManager.isMXActivityName(MXApplicationManager.sharedInstance().getActiveActivityName()))
				hotspot.showHotspot();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The hotspot singleton is created with the application context, and this service receives
		// its button taps.
		MXHotspot hotspot = MXHotspot.initHotspot(getApplicationContext());
		hotspot.setHotspotActionDelegate(this);

		// Rebuilds the spot's state from the stored active session: none gives New, a stopping
		// session gives Stopping, and any other gives Recording with the session attached.
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		if (session == null) {
			MXHotspot.status = MXHotspotStatus.New;
		} else if (session.getState() == MXSessionState.MXSessionStateStopping) {
			MXHotspot.status = MXHotspotStatus.Stopping;
		} else {
			MXHotspot.status = MXHotspotStatus.Recording;
			hotspot.setActiveSession(session);
		}
		hotspot.updateHotspotPieButton();

		// The spot is attached here only if an activity is already in front.
		Activity activity = MXApplicationManager.sharedInstance().getActiveActivity();
		if (activity != null)
			hotspot.updateWindowManager(activity, true);

		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Registered whatever the Shake setting is; the setting is checked on each reading
		// instead.
		sensors.registerListener(_shakeListener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		MXGeneralSettings settings = MXConfigs.sharedInstance().getUserSettings();
		// Always On starts a session only when none is active and credentials are stored.
		if (session == null && settings.isAutoStartEnable() && MXConfigs.sharedInstance().hasCredentials())
			startAlwaysOnSession(settings);
		MXLog.Log(LogType.MXService, "MXService created");
	}

	/**
	 * Always On: a session in the chosen project is created and started as Create New does, titled
	 * with the last session title, else the project's name, for the Create New default duration (0).
	 * The project becomes the working one and its settings are fetched, as choosing it does.
	 */
	private void startAlwaysOnSession(MXGeneralSettings settings) {
		MXProject project = new MXProject();
		project.projectId = settings.getProjectId();
		project.name = settings.getProjectName();
		MXConfigs.sharedInstance().setProject(project);
		// Nothing waits for the settings, and no listener is added.
		new MXGetProjectSettingConnection(project.projectId).execute();
		String title = MXConfigs.sharedInstance().getSessionTitle();
		final Toast toast = Toast.makeText(this, R.string.str_msg_starting_auto_session_inprogress, Toast.LENGTH_LONG);
		// Passes the project id, a title, an empty description and duration 0. For example, with
		// no stored title in project "P", the session is titled "P".
		MXSession session = MXSessionFragment.createNewSession(settings.getProjectId(), TextUtils.isEmpty(title) ? settings.getProjectName() : title, "", 0, new MXNetworkActionListener() {
			@Override
			public void onNetworkTaskSucceeded(MXNetworkConnection task, Object result) {
				toast.cancel();
				// Code 3 is handled directly, as if a client had sent it, so the new active
				// session starts recording.
				onServiceMessage(3);
			}

			@Override
			public void onNetworkTaskFailed(MXNetworkConnection task, Object result) {
				toast.cancel();
				// On failure dropNewSession is called and the failure text is shown over the front
				// activity.
				MXSessionFragment.dropNewSession();
				MXAlertUtils.alertWithMessage(MXApplicationManager.sharedInstance().getActiveActivity(), result.toString());
			}
		});
		// The toast appears only when createNewSession returned a session; both callbacks cancel
		// it.
		if (session != null)
			toast.show();
		MXLog.Log(LogType.MXService, "Always On session in project " + settings.getProjectId());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then rebuilds the spot from the stored session.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients get the Messenger binder and talk to the service only through message
		// codes.
		return _messenger.getBinder();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The spot holds window layout params only while it is attached to a resumed activity.
		if (MXApplicationManager.sharedInstance().getActiveActivity() != null)
			MXHotspot.sharedInstance().updateHotspotLocation();
		// The recorder is told about every rotation, whether the spot is attached or not.
		MXRecorderManager.sharedInstance().onScreenRotate(newConfig);
	}

	/**
	 * Handles the codes listed in the class comment; any other code is only logged.
	 */
	void onServiceMessage(int what) {
		MXLog.Log(LogType.MXService, "Message " + what);
		MXHotspot hotspot = MXHotspot.sharedInstance();
		switch (what) {
			case 0:
				// Close and hide run together, the same pair showDialog uses before a dialog.
				hotspot.closeHotspot(false);
				hotspot.hideHotspot();
				break;
			case 1:
			case 11:
				// Codes 1 and 11 show the spot only if the activity now in front is not itself an
				// SDK screen.
				if (!MXApplicationManager.isMXActivityName(MXApplicationManager.sharedInstance().getActiveActivityName()))
					hotspot.showHotspot();
				break;
			case 3:
				// Code 3 starts recording the stored active session; without one nothing changes.
				MXSession session = MXDataManager.sharedInstance().getActiveSession();
				if (session != null) {
					session.startRecording();
					MXHotspot.status = MXHotspotStatus.Recording;
					hotspot.setActiveSession(session);
				}
				break;
			case 9:
				// Logout clears stored credentials and resets the spot to New; unlike code 10, it
				// does not clean up the recorder.
				MXConfigs.sharedInstance().cleanCredentitals();
				MXHotspot.status = MXHotspotStatus.New;
				hotspot.updateHotspotPieButton();
				break;
			case 10:
				// Code 10 resets the same way a successful completion does: status New, recorder
				// cleanup, pie refresh.
				MXHotspot.status = MXHotspotStatus.New;
				MXRecorderManager.sharedInstance().cleanup();
				hotspot.updateHotspotPieButton();
				break;
		}
	}

	// <editor-fold desc="MXHotspotActionDelegate">
	@Override
	public void onHotspotButtonClick(MXHotspotButton button) {
		// Looked up once per tap. It is null when no session is active, and the Stop branch passes
		// it on as it is.
		final MXSession session = MXDataManager.sharedInstance().getActiveSession();
		switch (button.type) {
			case MXHotspotButtonTypeNew:
			// Both New and NotLogin open the create-session screen.
			case MXHotspotButtonTypeNotLogin:
				startMXActivity(MXCreateSessionActivity.class);
				break;
			case MXHotspotButtonTypeCapture:
				MXHotspot.sharedInstance().closeHotspot(false);
				// The new screen is requested before the flash activity is started.
				MXRecorderManager.sharedInstance().forceTakeNewScreen(null);
				startMXActivity(MXFlashActivity.class);
				break;
			case MXHotspotButtonTypeEdit:
				// Rows of this list are handled in onItemClickListView.
				showDialog(new MXListViewDialog(MXApplicationManager.sharedInstance().getActiveActivity(), dialogTheme()));
				break;
			case MXHotspotButtonTypeStop:
				// With a focused web page the page flushes its typing and nothing calls back: the
				// session stops once the page had 500 ms to send it.
				if (MXRecorderManager.sharedInstance().onStopRecording(session, this))
					_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Posted only when onStopRecording returns true; on false the stop is
							// left to the recorder, which was handed this service as its listener.
							OnRecordingStopped(session);
							// Refreshed here because OnRecordingStopped only sets the status.
							MXHotspot.sharedInstance().updateHotspotPieButton();
						}
					}, WEB_STOP_DELAY_MS);
				break;
			case MXHotspotButtonTypeContinue:
				// Continue and Complete share one confirm dialog, and _confirmType tells
				// onDialogRightButtonClick which was asked.
				showConfirm(MXHotspotButtonType.MXHotspotButtonTypeContinue, R.string.str_msg_continue_session);
				break;
			case MXHotspotButtonTypeComplete:
				showConfirm(MXHotspotButtonType.MXHotspotButtonTypeComplete, R.string.str_msg_complete_session);
				break;
			case MXHotspotButtonTypeMore:
				startMXActivity(MXSettingsActivity.class);
				break;
			default:
				break;
		}
	}
	// </editor-fold>

	@Override
	public void OnRecordingStopped(MXSession recordingSession) {
		// "Update screen on stop" of the Automatic profile retakes the last screen while the
		// session still records; so does a session without a profile.
		MXProfile profile = recordingSession.getProfile();
		// For example, a Regular-type profile with the option off, or a profile of any other type,
		// stops without a retake.
		if (profile == null || (profile.getType() == MXProfile.MXProfileType.MXProfileTypeRegular && profile.isUpdateScreenOnStop()))
			MXRecorderManager.sharedInstance().updateImageLastScreen();
		recordingSession.stopRecording();
		// Only the status changes here; the pie button is refreshed by the delayed stop after this
		// call.
		MXHotspot.status = MXHotspotStatus.Stopping;
	}

	private void startMXActivity(Class<? extends Activity> activityClass) {
		// Every activity launch first closes the spot.
		MXHotspot.sharedInstance().closeHotspot(false);
		Intent intent = new Intent(this, activityClass);
		// A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required to start an
		// activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private int dialogTheme() {
		// Any theme other than light gets the dark style.
		return MXConfigs.sharedInstance().getTheme() == MXTheme.MXThemeLight ? R.style.MXTheme_Light : R.style.MXTheme_Dark;
	}

	/**
	 * Dialogs go over the host activity; the spot is hidden while one is up.
	 */
	private void showDialog(MXDialog dialog) {
		// The spot stays hidden until onDialogDismiss finds no dialog counted.
		MXHotspot.sharedInstance().closeHotspot(false);
		MXHotspot.sharedInstance().hideHotspot();
		// The service listens to every dialog it shows, so button taps, dismissals and list rows
		// all come back here.
		dialog.setMXListener(this);
		dialog.showDialog();
	}

	private void showConfirm(MXHotspotButtonType type, int messageId) {
		// Kept until the confirm's right button is tapped; a newer confirm overwrites it.
		_confirmType = type;
		MXAlertDialog alert = new MXAlertDialog(MXApplicationManager.sharedInstance().getActiveActivity(), dialogTheme());
		alert.setMessage(getString(messageId));
		showDialog(alert);
	}

	// <editor-fold desc="MXDialogListener">
	@Override
	public void onDialogLeftButtonClick(MXDialog dialog, View v) {
		// The left button only closes the confirm and leaves the session as it was.
		dialog.dismissDialog();
	}

	@Override
	public void onDialogRightButtonClick(MXDialog dialog, View v) {
		dialog.dismissDialog();
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		// If no session is active any more by the time the right button is tapped, it does nothing
		// more.
		if (session == null)
			return;
		// Continue resumes recording of the same session and reattaches it to the spot, as code 3
		// does for a new one.
		if (_confirmType == MXHotspotButtonType.MXHotspotButtonTypeContinue) {
			session.startRecording();
			MXHotspot.status = MXHotspotStatus.Recording;
			MXHotspot.sharedInstance().setActiveSession(session);
		} else if (_confirmType == MXHotspotButtonType.MXHotspotButtonTypeComplete) {
			// The progress dialog's outcome comes back through onCompleteSessionSuccess or
			// onCompleteSessionFail.
			MXCompleteSessionProgressDialog progress = new MXCompleteSessionProgressDialog(MXApplicationManager.sharedInstance().getActiveActivity(), dialogTheme());
			progress.setCompleteListener(this);
			showDialog(progress);
		}
	}

	@Override
	public void onItemClickListView(MXListViewDialog dialog, AdapterView<?> parent, View view, int position, long id) {
		dialog.dismissDialog();
		// Only two rows are told apart: position 0 opens the editor, and any other position opens
		// the pie chart.
		startMXActivity(position == 0 ? MXEditorActivity.class : MXPieChartActivity.class);
	}

	/**
	 * The spot comes back once no dialog is counted and no SDK screen is in front.
	 */
	@Override
	public void onDialogDismiss() {
		// The check runs 300 ms later, so a dialog opened in the meantime, such as the progress
		// dialog after a confirm, still keeps the spot hidden.
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MXDialog.getShowCounter() == 0
						&& !MXApplicationManager.isMXActivityName(MXApplicationManager.sharedInstance().getActiveActivityName()))
					MXHotspot.sharedInstance().showHotspot();
			}
		}, SHOW_HOTSPOT_DELAY_MS);
	}

	@Override
	public void onDialogCancel() {
	}
	// </editor-fold>

	// <editor-fold desc="MXCompleteSessionProgressListener">
	@Override
	public void onCompleteSessionSuccess() {
		// The same reset as message code 10.
		MXHotspot.status = MXHotspotStatus.New;
		MXRecorderManager.sharedInstance().cleanup();
		MXHotspot.sharedInstance().updateHotspotPieButton();
	}

	@Override
	public void onCompleteSessionFail(CompleteSessionStatusCode statusCode, CharSequence errorMessage) {
		// With the service as listener the spot comes back when the alert goes, for the retry; its OK only closes it.
		_confirmType = null;
		// showDialog hides the spot and makes the service the alert's listener, so its dismissal
		// goes through onDialogDismiss.
		showDialog(MXAlertUtils.oneButtonAlert(MXApplicationManager.sharedInstance().getActiveActivity(), String.valueOf(errorMessage), Gravity.CENTER));
	}
	// </editor-fold>
}
