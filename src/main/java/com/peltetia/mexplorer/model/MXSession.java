/*
 * Models a recording session and its ordered screens. While recording, a daemon timer ticks once a
 * second, adding to duration, notifying the clock callback and pie chart, and possibly posting an
 * automatic capture. Screens come from captures or imports and are saved through the data manager.
 * completeSession builds an ordered list of network tasks and runs them one at a time, each
 * started from the previous one's success callback. Running the whole list stops recording and
 * marks the session completed.
 */
package com.peltetia.mexplorer.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXCreateScreenConnection;
import com.peltetia.mexplorer.network.connection.MXDeleteScreenConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.network.connection.MXSetSessionStatusConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateScreenConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateSessionConnection;
import com.peltetia.mexplorer.network.connection.MXUploadAudioConnection;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum.MXScreenStatus;
import com.peltetia.mexplorer.util.MXEnum.MXSessionState;
import com.peltetia.mexplorer.util.MXEnum.MXSessionStatus;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MXSession {

	public interface MXTimerInterface {
		void updateSessionClock(int second);
	}

	public interface MXCompleteSessionListener {
		void onCompleteSessionStart(String sessionId);
		void onCompleteSessionUpdate(String sessionId, int uploadedCount, int totalScreen);
		void onCompleteSessionSuccess(String sessionId);
		void onCompleteSessionFail(String sessionId, CompleteSessionStatusCode code, CharSequence errorMessage);
	}

	public enum CompleteSessionStatusCode {
		UploadScreenFailed, UpdateSessionFailed
	}

	public String sessionId;
	/**
	 * Empty means the session is not yet on the server; completeSession uses the same rule for
	 * screens.
	 */
	public String serverId = "";
	public String projectId;
	public String title;
	public String description;
	public int plannedDuration;
	public int duration;
	public MXSessionStatus status = MXSessionStatus.MXSessionStatusRunning;
	public MXTimeLine timeLine;
	public ArrayList<MXScreen> screens = new ArrayList<MXScreen>();
	public MXScreen selectedScreen;

	// A session starts stopped (also when loaded from the database) until startRecording.
	private MXSessionState _state = MXSessionState.MXSessionStateStopping;
	/**
	 * Non-null exactly while a timer is scheduled; startRecording and stopRecording, both
	 * synchronized, create and clear it.
	 */
	private Timer _clock;
	private MXTimerInterface _timerCallback;
	private MXPieChartData _pieChartData;

	/** Creates and stores a new running session; null if it could not be stored. */
	public static MXSession sessionWithProjectId(String projectId, String title, String description, String plannedDuration) {
		MXSession session = new MXSession();
		session.sessionId = UUID.randomUUID().toString();
		session.projectId = projectId;
		session.title = title;
		session.description = description;
		try {
			// An unparsable planned duration is logged and left at 0; the session is still
			// created.
			session.plannedDuration = Integer.parseInt(plannedDuration);
		} catch (NumberFormatException e) {
			MXLog.Log(LogType.General, "Invalid planned duration: " + plannedDuration);
		}
		return MXDataManager.sharedInstance().updateSession(session) >= 0 ? session : null;
	}

	public synchronized void startRecording() {
		_state = MXSessionState.MXSessionStateRecording;
		// A second call while the timer exists only sets the state back to recording; a cancelled
		// java.util.Timer cannot be rescheduled, so stopRecording drops it and a new one is made
		// here.
		if (_clock == null) {
			_clock = new Timer(true);
			// Runs on the timer's own daemon thread, first after one second and then every second;
			// duration counts recorded seconds, and the callback is invoked on that thread, not
			// the main one.
			_clock.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (isRecording()) {
						duration++;
						if (_timerCallback != null) {
							_timerCallback.updateSessionClock(duration);
						}
						getPieChartData().onClockTick();
						captureOnInterval();
					}
				}
			}, 1000, 1000);
		}
	}

	/** The Interval profile captures a screen every interval of recording time, on the main thread. */
	private void captureOnInterval() {
		MXProfile profile = getProfile();
		// The profile gives milliseconds: 30000 yields 30, so a capture is posted at durations 30,
		// 60, 90 and so on; a value under 1000 gives 0 and no capture.
		long seconds = profile != null ? profile.getCaptureScreenDuration() / 1000 : 0;
		// Only a profile of type MXProfileTypeGame with a positive interval triggers captures.
		if (profile != null && profile.getType() == MXProfile.MXProfileType.MXProfileTypeGame && seconds > 0 && duration % seconds == 0) {
			// The recorder is driven from the main looper because this runs on the timer thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					MXRecorderManager.sharedInstance().automateTakeNewScreenImmediately();
				}
			});
		}
	}

	public synchronized void stopRecording() {
		_state = MXSessionState.MXSessionStateStopping;
		if (_clock != null) {
			_clock.cancel();
			_clock = null;
		}
		// Saving here stores the duration the ticks accumulated.
		MXDataManager.sharedInstance().updateSession(this);
	}

	public MXSessionState getState() {
		return _state;
	}

	public boolean isRecording() {
		return _state == MXSessionState.MXSessionStateRecording;
	}

	public void setTimerCallback(MXTimerInterface callback) {
		_timerCallback = callback;
	}

	public MXProfile getProfile() {
		return MXConfigs.sharedInstance().getSelectedProfile();
	}

	public synchronized MXPieChartData getPieChartData() {
		// Created lazily and synchronized because both the timer thread and other callers reach
		// it.
		if (_pieChartData == null) {
			_pieChartData = new MXPieChartData(this);
		}
		return _pieChartData;
	}

	public ArrayList<MXPieChartTimeLine> get_pieChartTimeLine() {
		return getPieChartData().getTimeLines();
	}

	public MXScreen getLastScreen() {
		// Last by list position, which createNewScreen keeps in creation order; null when there
		// are no screens.
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	public MXScreen searchScreen(String screenId) {
		for (MXScreen screen : screens) {
			if (screen.screenId.equals(screenId)) {
				return screen;
			}
		}
		return null;
	}

	public boolean updateAnnotionDescriptionById(String screenId, String actionId, String description, String metaData) {
		MXScreen screen = searchScreen(screenId);
		if (screen != null) {
			// Only the actions list is searched; shapes, blurs and audios are never matched.
			for (MXAnnotation action : screen.actions) {
				if (action.id.equals(actionId)) {
					// The description is set even when the metadata does not parse, in which case
					// the rest of the annotation stays as it was.
					action.description = description;
					// The annotation becomes the action that the metadata records.
					MXAction recorded = MXAction.parseMetaData(metaData);
					if (recorded != null) {
						action.type = recorded.type;
						action.content = recorded.content;
						action.points = recorded.points;
						action.startPoint = recorded.startPoint;
						// recordingData exists only on MXAction, so other annotation kinds take
						// type, content and points but no recording.
						if (action instanceof MXAction)
							((MXAction) action).recordingData = recorded.recordingData;
					}
					MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
					dataSource.open();
					long result = dataSource.update(action);
					dataSource.close();
					// The screen is marked for update even if the database update failed; the
					// returned boolean reports that failure.
					screen.status = MXScreenStatus.MXScreenStatusUpdate;
					MXDataManager.sharedInstance().updateScreen(screen);
					return result >= 0;
				}
			}
		}
		return false;
	}

	/** Captures a new screen; unless forced, null when the shot equals the last screen's. */
	public MXScreen newScreen(Activity desiredActivity, boolean force) {
		MXRecorderManager recorder = MXRecorderManager.sharedInstance();
		Bitmap bitmap = recorder.takeScreenshot(desiredActivity);
		if (bitmap == null) {
			return null;
		}
		MXScreen last = getLastScreen();
		if (!force && last != null) {
			// The last screen's file is decoded from disk; if it cannot be read, the capture
			// counts as different and a screen is made.
			Bitmap lastBitmap = BitmapFactory.decodeFile(last.getScreenShotPath());
			boolean same = lastBitmap != null && MXDrawUtils.compareBitmap(bitmap, lastBitmap);
			MXDrawUtils.recycleBitmap(lastBitmap);
			if (same) {
				// Both bitmaps are recycled on every path past the capture; the caller gets only
				// the screen.
				MXDrawUtils.recycleBitmap(bitmap);
				return null;
			}
		}
		MXScreen screen = createNewScreen(recorder.getScreenName(), bitmap);
		MXDrawUtils.recycleBitmap(bitmap);
		return screen;
	}

	public MXScreen createNewScreen(String name, Bitmap bitmap) {
		return createNewScreen(name, bitmap, 0);
	}

	/** isImported marks screens made from imported images (the editor passes 2). */
	public MXScreen createNewScreen(String name, Bitmap bitmap, int isImported) {
		MXScreen screen = new MXScreen();
		screen.screenId = UUID.randomUUID().toString();
		screen.sessionId = sessionId;
		screen.name = name;
		screen.isImported = isImported;
		MXScreen last = getLastScreen();
		// Numbered one past the last screen: if the last has orderNumber 7, the new screen gets 8,
		// or 0 for the first.
		screen.orderNumber = last == null ? 0 : last.orderNumber + 1;
		if (bitmap != null) {
			// With a null bitmap no screenshot file is written; the caller keeps ownership of a
			// non-null one.
			screen.writeScreenShot(bitmap);
		}
		// Saved before it joins the in-memory list; the default status already marks it for
		// upload.
		MXDataManager.sharedInstance().updateScreen(screen);
		screens.add(screen);
		return screen;
	}

	public boolean updateScreenShot() {
		MXScreen screen = getLastScreen();
		Bitmap bitmap = screen == null ? null : MXRecorderManager.sharedInstance().takeScreenshot(null);
		if (bitmap == null) {
			return false;
		}
		screen.setScreenShot(bitmap);
		MXDrawUtils.recycleBitmap(bitmap);
		// A screen already on the server is pushed at once; otherwise completeSession will create
		// it later.
		if (!TextUtils.isEmpty(screen.serverId)) {
			new MXUpdateScreenConnection(screen.screenId).execute();
		}
		return true;
	}

	/**
	 * Uploads every pending screen, then the session, then marks it completed, one request after
	 * the other. Listener calls come on the main thread (network callbacks are delivered there).
	 */
	public void completeSession(MXCompleteSessionListener listener) {
		listener.onCompleteSessionStart(sessionId);
		ArrayList<MXNetworkConnection> tasks = new ArrayList<MXNetworkConnection>();
		// For each task, the uploaded screen count to report once it succeeds, or -1.
		ArrayList<Integer> marks = new ArrayList<Integer>();
		int uploaded = 0;
		// Screens come from the data manager, not the in-memory list, so deleted screens still
		// stored there are seen.
		for (MXScreen screen : MXDataManager.sharedInstance().getScreensOfSession(sessionId)) {
			if (screen.status == MXScreenStatus.MXScreenStatusDelete) {
				if (TextUtils.isEmpty(screen.serverId)) {
					// A deleted screen the server never had is removed locally with no request.
					MXDataManager.sharedInstance().deleteScreen(screen.screenId);
				} else {
					tasks.add(new MXDeleteScreenConnection(screen.screenId));
					marks.add(-1);
				}
				continue;
			}
			// uploaded counts every kept screen, including ones needing no request: new A,
			// unchanged synced B and updated C give counts 1, 2 and 3, so A's create reports 1,
			// C's update reports 3, and total is 3.
			uploaded++;
			MXNetworkConnection task = TextUtils.isEmpty(screen.serverId) ? new MXCreateScreenConnection(screen.screenId)
					: screen.status == MXScreenStatus.MXScreenStatusUpdate ? new MXUpdateScreenConnection(screen.screenId) : null;
			if (task != null) {
				tasks.add(task);
				marks.add(uploaded);
				for (MXAnnotation audio : screen.audios) {
					// Audio uploads follow their screen's request, only for screens that get one
					// and only for files that exist.
					if (audio.audioFileURL != null && new File(audio.audioFileURL).exists()) {
						tasks.add(new MXUploadAudioConnection(screen.screenId, audio));
						marks.add(-1);
					}
				}
			}
		}
		// The timeline is rebuilt from the pie chart's current slices just before the session
		// update task is queued.
		timeLine = MXTimeLine.timeLineWithSession(projectId, this);
		tasks.add(new MXUpdateSessionConnection(sessionId));
		marks.add(uploaded);
		// The session update and the status change are always the last two tasks; runCompleteTask
		// relies on this to pick the failure code.
		tasks.add(new MXSetSessionStatusConnection(sessionId, "completed"));
		marks.add(-1);
		runCompleteTask(tasks, marks, 0, uploaded, listener);
	}

	private void runCompleteTask(final ArrayList<MXNetworkConnection> tasks, final ArrayList<Integer> marks, final int index,
			final int total, final MXCompleteSessionListener listener) {
		// Reaching the end of the list is the only path to success: recording stops, and the
		// session is marked completed and saved.
		if (index == tasks.size()) {
			stopRecording();
			status = MXSessionStatus.MXSessionStatusCompleted;
			MXDataManager.sharedInstance().updateSession(this);
			listener.onCompleteSessionSuccess(sessionId);
			return;
		}
		MXNetworkConnection task = tasks.get(index);
		// Each step starts the next from the previous task's success callback, so at most one
		// request is in flight.
		task.addTaskListener(new MXNetworkActionListener() {
			@Override
			public void onNetworkTaskSucceeded(MXNetworkConnection task, Object result) {
				if (marks.get(index) >= 0) {
					listener.onCompleteSessionUpdate(sessionId, marks.get(index), total);
				}
				runCompleteTask(tasks, marks, index + 1, total, listener);
			}

			@Override
			public void onNetworkTaskFailed(MXNetworkConnection task, Object result) {
				MXLog.Log(LogType.WebService, "Complete session " + sessionId + " failed: " + result);
				if (task instanceof MXDeleteScreenConnection) {
					// A screen the server cannot delete must not block the completion.
					onNetworkTaskSucceeded(task, result);
				} else {
					// Indices before the last two are screen, audio or delete tasks; a failure
					// ends the chain and leaves recording and status as they were.
					listener.onCompleteSessionFail(sessionId, index < tasks.size() - 2 ? CompleteSessionStatusCode.UploadScreenFailed
							: CompleteSessionStatusCode.UpdateSessionFailed, String.valueOf(result));
				}
			}
		});
		task.execute();
	}
}
