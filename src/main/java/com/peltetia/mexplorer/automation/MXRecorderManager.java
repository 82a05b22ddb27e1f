/*
 * Records user actions during an active recording session and files each one as an annotation on a
 * captured screen. Touches arrive through record, and text fields are followed through
 * onFocusChange, onEditorAction, onScreenRotate and onStopRecording. One MXCurrentCaptureView
 * holds the focused field and the tap action recorded on it, so typed text becomes an "enter_text"
 * action, either new or as an update of that tap. receiveAction uses an MXRecordParam and a
 * comparison of bitmaps against the last screen's saved screenshot to decide whether a new screen
 * starts before the action is inserted. The cached before-touch bitmap and the 50 ms capture
 * countdown are shared state guarded by this object's lock, and the one instance is reached
 * through sharedInstance.
 */
package com.peltetia.mexplorer.automation;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SearchView;

import com.peltetia.mexplorer.automation.automator.MXAutoCompleteTextView;
import com.peltetia.mexplorer.automation.automator.MXTextViewAutomator;
import com.peltetia.mexplorer.automation.recordResult.MXInsertActionResult;
import com.peltetia.mexplorer.automation.recordResult.MXRecordResultBase;
import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.connection.MXUpdateScreenConnection;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MXRecorderManager {

    /**
     * Length in ms of the capture countdown. _totalTime grows by 50 on each tick, and the capture
     * fires once it exceeds this value: ticks at 0, 50, … 450 ms bring it to 500, and the tick at
     * 500 ms brings it to 550, which fires.
     */
    private static final long CAPTURE_TIMER_INTERVAL_FILTER_MS = 500;// filter time
    /**
     * Minimum age in ms of the cached before-touch bitmap before cacheBeginTouchBitmap takes a new
     * one.
     */
    private final static long CACHE_BITMAP_INTERVAL = 500l;
    /**
     * Action and screen ids of the most recent tap. A later "enter_text" in the same view deletes
     * this tap annotation, and an "enter_date" reorders it. It is set to null once the typing
     * branch consumes it.
     */
    MXInsertActionResult _prevInsertAction = null;
    /**
     * Being a soft reference, it does not keep the view alive, and get() returns null once the
     * view has been collected.
     */
    SoftReference<View> _prevInsertView = null; // the view of _prevInsertAction's tap

    protected static MXRecorderManager _instance;
    protected Context _context;
    /**
     * Static and set by every constructor call, so it turns true as soon as the first instance
     * exists and stays true.
     */
    protected static boolean _isInitial;
    protected boolean _shouldCaptureNewScreen;
    /**
     * Elapsed time of the running capture countdown in ms. Zero means the countdown has just been
     * started or reset.
     */
    protected long _totalTime;
    /**
     * Timer that drives the current countdown, or null when none is running. Only
     * startCaptureTimer and stopCaptureTimer replace it, both under this object's lock.
     */
    protected Timer _autoCaptureNewScreenTimer;

    /**
     * Refreshed by cacheBeginTouchBitmap. receiveAction uses it as the picture of a new screen
     * when it differs from the last screen's saved screenshot.
     */
    protected Bitmap _beforeActionBitmap; // the last before action bitmap
    /**
     * Last InputText action, kept so that further input in the same view updates it in place
     * rather than adding annotations.
     */
    protected MXAction _pendingAction; // the pending actions of insert text action
    /**
     * Set by setBrowserURL or setBrowserTitle. It stays true until setHasWebView(false) or
     * clearWebviewContent, and while true the browser title is preferred as the screen name.
     */
    protected boolean _hasWebView;
    protected String _browserURL;
    protected String _browserTitle;
    /**
     * Wall-clock time in ms of the last cached before-touch bitmap, compared against
     * CACHE_BITMAP_INTERVAL.
     */
    private long _cachBitmapTimeStamp;
    
    /**
     * Matched as tapAction.indexOf(name.toLowerCase()) >= 0, so any action name that lowercases to
     * a substring of it counts as a tap, for example "MotionTap" or "tap".
     */
    final String tapAction = "motiontap";
    /**
     * Focused text field being followed, its text when tracking began, and the ids of a tap
     * recorded on it. The instance also serves as the lock for every focus and text update.
     */
    MXCurrentCaptureView _currentCaptureViewInfo = new MXCurrentCaptureView();
    
    /**
     * The constructor also recycles any cached bitmap and forgets web view state through cleanup.
     */
    protected MXRecorderManager(Context context) {
        _context = context;
        _isInitial = true;
        MXLog.Log(MXLog.LogType.General, "Initial MXRecorderManager");
        cleanup();
    }

    /**
     * Created lazily with the application context held by MXApplicationManager on first use.
     */
    public static MXRecorderManager sharedInstance() {
        if (_instance == null) {
            _instance = new MXRecorderManager(MXApplicationManager.sharedInstance().getApplicationContext());
        }
        return _instance;
    }

    /**
     * A new instance is built only while _isInitial is false, which holds only before any instance
     * exists, because every constructor call sets it true.
     */
    public static void initWithAppContext(Context context) {
        if (!_isInitial) {
            _instance = new MXRecorderManager(context);
        }
    }
    
    /**
     * Text inputs the recorder follows are EditText, the platform SearchView and the
     * ActionBarSherlock SearchView, and null yields false.
     */
    private boolean isSupportEditText(View v) {
    	return v != null && (v instanceof EditText || v instanceof SearchView || v instanceof  com.actionbarsherlock.widget.SearchView);
    }
    
    /**
     * After rotation, tracking restarts from whatever field now has focus, reading its current
     * text as the new baseline. isResetId is false, so ids of a tap already recorded on the field
     * survive and a later update still targets that action.
     */
    public void onScreenRotate(Configuration newConfig) {
    	synchronized (_currentCaptureViewInfo) {
    		_currentCaptureViewInfo.setViewRef(null, false);
            // Check if exist focus view
            Activity activity = MXAutomationManager.getTopActivity();
            if (activity != null) {
                View v = activity.getCurrentFocus();
                if (isSupportEditText(v)) {
                	_currentCaptureViewInfo.setViewRef(v, false);
                }
            } 
		}
    }
    
    /**
     * Returns "" for unsupported views and for an EditText with null text. SearchView queries go
     * through MXUtils.safeCharSeqToString.
     */
    private String getTextFromView(View v) {
    	if (v instanceof EditText) {
            Editable txt = ((EditText)v).getText();
            if (txt != null) 
                return txt.toString();
        } else if (v instanceof SearchView) { 
            return MXUtils.safeCharSeqToString(((SearchView) v).getQuery());
        } else if (v instanceof com.actionbarsherlock.widget.SearchView) { 
            return MXUtils.safeCharSeqToString(((com.actionbarsherlock.widget.SearchView) v).getQuery());
        } 
    	
    	return "";
    }
    
    /**
     * Only supported fields change tracking, and other views leave the followed field in place. A
     * newly focused field replaces the tracked one, with its current text as baseline and the
     * stored ids cleared. Refocusing the same view keeps its baseline and ids.
     */
    public void onFocusChange(View v) {
    	synchronized (_currentCaptureViewInfo) {
    		if (isSupportEditText(v)) {
                if (_currentCaptureViewInfo.currentView == null) {
                	_currentCaptureViewInfo.setViewRef(v, true);
                } else {
                    View currentView = _currentCaptureViewInfo.currentView.get();
                    if (currentView != v) {
                    	_currentCaptureViewInfo.setViewRef(v, true);
                    }
                }
            }
		}
    }
    
    /**
     * On an editor action such as Done, the field's text is recorded without comparing it to the
     * baseline. With no stored tap id a new typing action is added. Otherwise the stored tap
     * action is updated and both ids are cleared so the next edit starts afresh.
     */
    public void onEditorAction(View v) {
    	synchronized (_currentCaptureViewInfo) {
            if (isSupportEditText(v)) {
                MXSession session = MXDataManager.sharedInstance().getActiveSession();
                if (session != null && session.isRecording()) {
                	if (MXUtils.isNullOrEmptyString(_currentCaptureViewInfo.actionId)) {
                		addTypingAction(v, session);
                	} else {
                        updateAction(v, _currentCaptureViewInfo.screenId, _currentCaptureViewInfo.actionId, session);
                        _currentCaptureViewInfo.actionId = "";
                        _currentCaptureViewInfo.screenId = "";
                    }
                }
            }
		}
    }

    /**
     * Main entry for a recorded gesture. It first flushes text typed into the tracked field if the
     * gesture lands on a different view, then parses and inserts the action through receiveAction.
     * A successful tap on the tracked field stores the new action's ids, so typing that follows
     * updates it. Finally updatePreviousAction merges taps with the typing or date entry that
     * follows them.
     */
    public synchronized MXRecordResultBase record(String actionName, MXRecordingData recordingData, MXRecordParam recordParam) {
        MXRecordResultBase retVal = null;
        MXSession session = MXDataManager.sharedInstance().getActiveSession();
        if (session != null && session.isRecording()) {
            MXTouchListener.clearPoints();
            
            boolean isTapSearchView = false;
            synchronized (_currentCaptureViewInfo) {
            	// First, check if tap on SearchView or textview have changed or not
                View captureView = recordingData.getView();
                if (_currentCaptureViewInfo.currentView != null) {
                	View curView = _currentCaptureViewInfo.currentView.get();

                	if (curView != null) {
                		if (curView != captureView) {
                			String text = getTextFromView(curView);
                    	   	// setTextValue stores the new text and returns true only when it
                    	   	// differs from the baseline, so a field left unchanged records
                    	   	// nothing. For example, baseline "ab" and current text "abc" records
                    	   	// once, and the baseline becomes "abc".
                    	   	if(_currentCaptureViewInfo.setTextValue(text)) {
                    	   		if (MXUtils.isNullOrEmptyString(_currentCaptureViewInfo.actionId)) {
                    	   			addTypingAction(curView, session);
                                } else {
                                    updateAction(curView, _currentCaptureViewInfo.screenId, _currentCaptureViewInfo.actionId, session);
                                    _currentCaptureViewInfo.actionId = "";
                                    _currentCaptureViewInfo.screenId = "";
                                }
                    	   	}
                		}
                		
                		// Once the field has lost focus, tracking stops. setViewRef(null, …)
                		// clears the reference and the baseline but keeps the stored ids.
                		if (!curView.isFocused()) {
        	            	// clear the current focus view
                			_currentCaptureViewInfo.setViewRef(null, true);
                		}
                	} else if (_currentCaptureViewInfo.currentView != null) {
                		// Check if exist focus view
                        Activity activity = MXAutomationManager.getTopActivity();
                        // The soft reference was cleared, so the activity's current focused field
                        // stands in for the tracked one. Its text is compared with the old
                        // baseline directly, and the baseline is not updated here.
                        if (activity != null) {
                            View v = activity.getCurrentFocus();
                            if (isSupportEditText(v)) {
		                    	// the view has been free
                            	if (_currentCaptureViewInfo.currentValue.compareTo(getTextFromView(v)) != 0) {
    		                    	if (MXUtils.isNullOrEmptyString(_currentCaptureViewInfo.actionId)) {
    		                    		addTypingAction(v, session);
                                    } else {
                                        updateAction(v, _currentCaptureViewInfo.screenId, _currentCaptureViewInfo.actionId, session);
                                        _currentCaptureViewInfo.actionId = "";
                                        _currentCaptureViewInfo.screenId = "";
                                    }
                            	}
                            }
                        }
                	}
                }
			}
             
            MXLog.Log(MXLog.LogType.Automator, "Receive action: " + actionName + "\nData: " + recordingData.toString());

            MXProfile profile = session.getProfile();
            // A profile that disables capturing user actions drops the action, while a null
            // profile lets it through.
            if (profile != null && !profile.isCaptureUserAction()) {
                MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not record action because capture action = false");
            } else {
                // The name is put on the recording data before parsing so that
                // MXAction.parseAction sees it.
                recordingData.actionName = actionName;
                MXAction action = MXAction.parseAction(recordingData);

                if (action == null) {
                    MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Parse action null");
                } else {
                    if ("WebViewModalDialog" == recordingData.viewType) {
                        //Show "WebViewModalDialog" annotation as a Note
                        action.type = MXEnum.MXAnnotationType.Note;
                        action.description = recordingData.viewValue;
                    }

                    // receiveAction returns -1 whenever nothing new was inserted. That covers the
                    // recorder's own views, input merged into a pending action, and the replace
                    // and update modes.
                    long addedActionId = receiveAction(action, recordingData.getView(), recordParam);
                    if (-1 != addedActionId) {
                    	// update current Id to handle input key for next times
                        if (isTapSearchView || 
                        		(_currentCaptureViewInfo.isSameView(recordingData.getView()) && tapAction.indexOf(recordingData.actionName.toLowerCase()) >= 0)) {
                        	// The stored ids let the text typed next be written into this tap
                        	// action through updateAction instead of adding a second annotation.
                        	_currentCaptureViewInfo.actionId = action.id;
                        	_currentCaptureViewInfo.screenId = action.screenId;
                        }
                    	
                        // Possible update two types: insert text, insert date/time
                        updatePreviousAction(recordingData, session, action);
                    }
                }
            }
        }
        return retVal;
    }


    /**
     * 
     * @param desiredActivity desiredActivity to take screenshot; default null to capture current active activity 
     * @return A screen object will be returned if the new screen is successfully captured.
     *              Otherwise null will be returned.
     */
    public MXScreen forceTakeNewScreen(Activity desiredActivity) {
        // Unlike takeNewScreen, this skips the checks on the visible activity and on the profile
        // and passes true to newScreen. Only an active recording session is required.
        MXScreen retVal = null;
        MXSession session = MXDataManager.sharedInstance().getActiveSession();
        if (session != null && session.isRecording()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": FORCE take screen");
            retVal = session.newScreen(desiredActivity, true);
        } else {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not FORCE take screenshot because active session is NULL");
        }
        return retVal;
    }

    /**
     *  Request to capture screen immediately.
     * @return A screen object will be returned if the new screen is successfully captured.
     *              null will be returned in otherwise.
     */
    public MXScreen automateTakeNewScreenImmediately() {        
        // Captures right away without the countdown. A recording session whose profile is Manual
        // gets null, a recording session with any other profile or with no profile goes through
        // takeNewScreen, and a non-recording session is rejected there.
        MXScreen retVal = null;
        MXSession session = MXDataManager.sharedInstance().getActiveSession();
        if (session != null) {
            if (!session.isRecording() || session.getProfile() == null || session.getProfile().getType() != MXProfile.MXProfileType.MXProfileTypeManual) {
            retVal = takeNewScreen();
        }
        }
        return retVal;
    }

    /**
     * Request to capture screen with filter (filter duplicate too quick capturing).
     */
    public synchronized void automateTakeNewScreen() {    	
        // A request that arrives while a countdown is in progress only resets the count, which
        // postpones the pending capture by a full interval, and no second timer is started. For
        // example, a request at 0 ms starts the timer, and a request at 200 ms (count 200) resets
        // the count, so the capture fires about 500 ms later. With no countdown running, or a
        // count of 0 or at least 500, the countdown is restarted.
        if(_totalTime > 0 && _totalTime < CAPTURE_TIMER_INTERVAL_FILTER_MS){
        	// the capture screen request will be ignored in this case
        	_totalTime = 0;
        } else {
        	startCaptureTimer();
        }
    }

    /**
     * Take the new Screen.
     * 
     * @return the new screen object if the new screen is successfully captured or
     *         null in otherwise.
     */
    private MXScreen takeNewScreen() {
        // Three gates apply in turn: an active recording session, a visible activity that is not
        // one of the recorder's own, and a profile that allows capture. Only a Regular profile
        // with user-action capture turned off is refused; any other profile type, or no profile,
        // captures.
        MXScreen retVal = null;
        MXSession session = MXDataManager.sharedInstance().getActiveSession();
        if (session == null) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not take screenshot because active session is NULL");
        } else if (!session.isRecording()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not take screenshot because active session is NOT RECORDING");
        } else {
            // check if visible activity is MXActivity or not If yes, return
            String activityClsName = MXApplicationManager.sharedInstance().getActiveActivityName(); 
            if (MXApplicationManager.isMXActivityName(activityClsName)) {
            	MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not take screen because visible activity is MXActivity");
            } else {
            	MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
            	MXProfile profile = activeSession.getProfile();
                if (profile == null || profile.isCaptureUserAction() || profile.getType() != MXProfile.MXProfileType.MXProfileTypeRegular) {
                    retVal = session.newScreen(null, false);
                } else {
                    MXLog.Log(MXLog.LogType.Automator, getClass().getName()
                                    + ": Could not take screenshot because CaptureUserAction = false");
                }
            }
        }
        return retVal;
    }
    
    /**
     * Update the screenshot of the latest screen.
     * 
     * @return true if the screenshot was updated, false otherwise.
     */
    public boolean updateImageLastScreen(){
    	// Same session and activity gates as takeNewScreen, but the profile gate differs: the
    	// screenshot is replaced only when there is no profile or it captures user actions,
    	// whatever the profile type.
    	boolean retVal = false;
        MXSession session = MXDataManager.sharedInstance().getActiveSession();
        if (session == null) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName()
                            + ": Could not update screenshot because active session is NULL");
        } else if (!session.isRecording()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName()
                            + ": Could not update screenshot because active session is NOT RECORDING");
        } else {

            // check if visible activity is MXActivity or not If yes, return
            String activityClsName = MXApplicationManager.sharedInstance().getActiveActivityName(); 
            if (MXApplicationManager.isMXActivityName(activityClsName)) {
                MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not update screen because visible activity is MXActivity");
            } else {
                if (MXDataManager.sharedInstance().getActiveSession().getProfile() == null
                        || MXDataManager.sharedInstance().getActiveSession().getProfile()
                                .isCaptureUserAction() == true) {

                	retVal = session.updateScreenShot();
                } else {
                    MXLog.Log(MXLog.LogType.Automator, getClass().getName()
                                    + ": Could not update screenshot because CaptureUserAction = false");
                }
            }
        }

        return retVal;
    }

    /**
     * Take a screenshot of the desired activity, or of the recording activity
     * when none is given. Returns null if there is no recording activity.
     *
     * @param desiredActivity
     */
    public Bitmap takeScreenshot(Activity desiredActivity) {
    	// A recording activity must exist even when desiredActivity is given. It is used only when
    	// desiredActivity is null.
    	Bitmap retVal = null;
    	Activity act = MXApplicationManager.sharedInstance().getRecordingActivity();
    	if (act != null) {
    		act = desiredActivity != null ? desiredActivity : act;
    		retVal = MXDrawUtils.takeBitmapFromActivity(act);
    	}
        return retVal;
    }

    /**
     * Get the cached before action bitmap.
     */
    public synchronized Bitmap getCacheBitmap() {
        return _beforeActionBitmap;
    }

    /**
     * Cache before action bitmap.
     */
    public synchronized void cacheBeginTouchBitmap() {
        // The bitmap is refreshed at most once per CACHE_BITMAP_INTERVAL, so rapid touches share
        // one picture. For example, touches at 0, 300 and 600 ms capture at 0 and 600 ms. If the
        // capture returns null, the cache is empty and the next touch captures again at once.
        MXSession session = MXDataManager.sharedInstance().getActiveSession();
        if (session != null && session.isRecording()) {
            if (getCacheBitmap() == null || (System.currentTimeMillis() - _cachBitmapTimeStamp) >= CACHE_BITMAP_INTERVAL) {
                if (getCacheBitmap() != null) {
                    // The previous bitmap is recycled before being replaced, so only one cached
                    // picture is held at a time.
                    MXDrawUtils.recycleBitmap(_beforeActionBitmap);
                }

                _cachBitmapTimeStamp = System.currentTimeMillis();
                _beforeActionBitmap = takeScreenshot(null);
            }
        }
    }

    /**
     * Produce captureTimer to filter time interval
     */
    synchronized void startCaptureTimer() {
        // Cancelling the existing timer first keeps at most one countdown thread alive. The count
        // starts again from zero, so a tick of the old timer that already began cannot end the
        // new countdown. Requests, ticks and stops hold this object's lock.
        stopCaptureTimer();
        _totalTime = 0;

        _autoCaptureNewScreenTimer = new Timer();

        // Each 50 ms tick adds 50 to _totalTime under this object's lock, the same lock
        // automateTakeNewScreen takes, so a reset from a request and a tick never interleave.
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (MXRecorderManager.this) {
                	_totalTime += 50;
                    if (_totalTime > CAPTURE_TIMER_INTERVAL_FILTER_MS) {
                    	Activity act = MXApplicationManager.sharedInstance().getActiveActivity();
                        if (act != null) {
                            // The capture is posted to the activity's UI thread because Android
                            // views must be drawn and read there. The timer thread only counts.
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {                            
                                	MXSession session = MXDataManager.sharedInstance().getActiveSession();
                                    if (session != null) {
                                        // Same gate as automateTakeNewScreenImmediately: a
                                        // recording session with a Manual profile never captures
                                        // automatically.
                                        if (!session.isRecording() || session.getProfile() == null || session.getProfile().getType() != MXProfile.MXProfileType.MXProfileTypeManual) {
                                            takeNewScreen();
                                        }
                                    }
                                }
                            });
                        }
                        // The count is reset and the timer cancelled from inside its own task.
                        // Timer.cancel lets the running task finish and no further runs occur.
                        _totalTime = 0;
                        stopCaptureTimer();
                    }
                }
            }
        };
        // First run with no delay, then every 50 ms, so the capture fires on the eleventh tick,
        // about 500 ms after the request.
        _autoCaptureNewScreenTimer.schedule(doAsynchronousTask, 0, 50); // execute
                                                                        // in
                                                                        // every
                                                                        // 50ms

    }

    /**
     * Safe to call when no timer exists, and later calls after a stop do nothing.
     */
    synchronized void stopCaptureTimer() {
        if (null != _autoCaptureNewScreenTimer) {
        	_autoCaptureNewScreenTimer.cancel();
        	_autoCaptureNewScreenTimer = null;
        }
    }

    /**
     * Add action to current screen.
     * Check if un-capture-bitmap is different wrong with last screenshot, start new screen, otherwise continue on current screen
     * @param action
     */
    private long receiveAction(MXAction action, View view, MXRecordParam recordParam)
    {
    	// Inserts the action into a screen and returns its id, or -1 when nothing was inserted.
    	// Views belonging to the recorder's own UI are skipped, as are profiles that disable
    	// capture and input merged into the pending action. The record mode then picks the target
    	// screen, and the cached before-touch bitmap is compared with the last screen's saved
    	// screenshot to decide whether a new screen starts first.
    	long actionId  = -1;
    	MXSession session = MXDataManager.sharedInstance().getActiveSession();
    	if (session != null && session.isRecording()) {
    		
    		if(view!=null){
	    		Context ctx = view.getContext();
	    		// A view whose context string contains the recorder's own package name belongs to
	    		// the recorder UI and is never recorded.
	    		if(ctx!=null && ctx.toString().contains("com.peltetia.mexplorer"))
	    			return actionId;
	    		
	    		try {
		    		// A ContextWrapper, such as a themed wrapper around an activity, is unwrapped
		    		// one level so the underlying context is checked as well.
		    		if(ctx instanceof ContextWrapper){
		    			ctx = ((ContextWrapper)ctx).getBaseContext();
		    		}
	    		} catch(Exception ex){
	    			ex.printStackTrace();
	    			ctx = view.getContext();
	    		}
	    			
	    		if(ctx!=null && ctx.toString().contains("com.peltetia.mexplorer"))
	    			return actionId;
    		}	    	
    	
	    	MXProfile profile = MXDataManager.sharedInstance().getActiveSession().getProfile();
	    	if (profile == null || profile.isCaptureUserAction()) {
	            MXLog.Log(MXLog.LogType.Automator, action.toString());
	
	            // A further input in the same field replaces content and description of the
	            // pending action, so no new annotation is added.
	            boolean processedPendingAction = processPendingAction(action);
	            if (processedPendingAction) {
	                MXLog.Log(MXLog.LogType.Automator, "IGNORE record Input text in the same textfield");
	            } else {
	                boolean isTakeNewScreen = true;
	                MXScreen screen = session.getLastScreen();
	                // Without a record parameter, the action takes the common path below with a
	                // possible new screen and the last screen as a starting point.
	                if(recordParam!=null){
	
	                	String screenId = recordParam.getScreenId();
	                	String targetActionId = recordParam.getActionId();	
	                	MXRecordParam.RecordAction eRecordAction = recordParam.getRecordAction();
	                    switch (eRecordAction) {
	                    	// Captures a new screen first, then continues on the common path below
	                    	// with screen as fetched before the capture.
	                    	case RA_FORCE_NEW_SCREEN:
	                    		forceTakeNewScreen(null);
	                    		break;
	                    		
	                    	// The action goes on the last screen without comparing bitmaps. If no
	                    	// screen exists yet, a plain capture creates the first one.
	                    	case RA_NO_NEW_SCREEN:
	                    		isTakeNewScreen = false;
	                    		break;
	                    		
	                        // Only replaces the screenshot of the given screen with a fresh
	                        // capture. The action itself is not inserted, so -1 is returned.
	                        case RA_RELACE_SCREEN:
	                        	if(!MXUtils.isNullOrEmptyString(screenId)){
		                        	Bitmap curScreenshot = MXRecorderManager.sharedInstance().takeScreenshot(null);
		                        	if (curScreenshot != null) {
		                        		MXScreen updatedScreen = session.searchScreen(recordParam.getScreenId());
		                                if (null != updatedScreen) {
		                                	updatedScreen.setScreenShot(curScreenshot);        
		                                }
		                            }	
	                        	}
	                        	return actionId;
	                        
	                        // A fresh capture that differs from the last screen's saved file
	                        // starts a new screen. It is named after the browser title when a web
	                        // view set one, else after the activity's simple name.
	                        case RA_TRY_NEW_SCREEN:
	                        	
	                        	if(screen!=null){
		                        	Bitmap curScreenshot = MXRecorderManager.sharedInstance().takeScreenshot(null);
		                        	if (curScreenshot != null) {
		                                Bitmap preBeforeBitmap = BitmapFactory.decodeFile(screen.getScreenShotPath());
		                                // Compare the cached un-capture-bitmap with lastScreen
		                                if (preBeforeBitmap != null && !MXDrawUtils.compareBitmap(curScreenshot, preBeforeBitmap)) {
		    	                            String activityClsName = MXApplicationManager.sharedInstance().getActiveActivitySimpleName();
		    	                            String browserTitle = sharedInstance().hasWebView() ? sharedInstance().getBrowserTitle() : null;
		    	                            String screenName = TextUtils.isEmpty(browserTitle) ? activityClsName : browserTitle;
		    	                            // the take down picture is different with current screen, continue take new screen
		    	                            screen = session.createNewScreen(screenName, curScreenshot); // take new screen
		                                }
		                                MXDrawUtils.recycleBitmap(preBeforeBitmap);
		                                MXDrawUtils.recycleBitmap(curScreenshot);
		                            }
	                        	}
	                            break;
	                            
	            			case RA_UPDATE_ACTION_DESCRIPTION_REPLACE_SCREEN:
	            			// Both ids are needed to rewrite the description and metadata of the
	            			// target annotation. The REPLACE variant also takes a new screenshot
	            			// for that screen. A found screen is marked for update and sent
	            			// through MXUpdateScreenConnection, and exceptions from the connection
	            			// are discarded. -1 is returned because no action was added.
	            			case RA_UPDATE_ACTION_DESCRIPTION:
	            				MXScreen selectedScreen = null;
	            				// check if exist previous value, update
	            				if(!MXUtils.isNullOrEmptyString(screenId) && !MXUtils.isNullOrEmptyString(targetActionId)){
	            					selectedScreen = session.searchScreen(screenId);
	            					String metaData = action.getMetaData();
	            					session.updateAnnotionDescriptionById(screenId, targetActionId, action.description, metaData);
	            				}
	            				
	            				if(selectedScreen != null && MXRecordParam.RecordAction.RA_UPDATE_ACTION_DESCRIPTION_REPLACE_SCREEN == eRecordAction){
	        	                	Bitmap curScreenshot = MXRecorderManager.sharedInstance().takeScreenshot(null);
		        	                if (curScreenshot != null) {
		        	                	selectedScreen.setScreenShot(curScreenshot);
		            				}
	            				}
	            				
	            				// send update screen 
			                    if(selectedScreen!=null){
			                    	selectedScreen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
			                        try{
			                        	MXUpdateScreenConnection connection = new MXUpdateScreenConnection(screenId);
				                        connection.execute();
				                        Log.d("eXplorer", "update screen after update action and/or screen shot");
			                        } catch(Exception ex){}
			                    } else {
			                    	Log.e("eXplorer", "Couldn't find screen for updating");
			                    }
			                    
	            				return actionId;
	                    }
	                }
	
	                // Try to capture new screen
	                if (screen == null) {// no screen existed
	                    // A missing screen means no capture has been made yet in this session.
	                    MXLog.Log(MXLog.LogType.Automator, "Receive action --> take new screenshot because first screen is null");
	
	                    // The first screen is the picture cached at touch start, the host as it was
	                    // before the action, when there is one.
	                    screen = isTakeNewScreen && getCacheBitmap() != null && !getCacheBitmap().isRecycled()
	                            ? session.createNewScreen(getScreenName(), getCacheBitmap()) : session.newScreen(null, false);
	                }
	
	                if (screen != null) {
	                	
	                	com.peltetia.mexplorer.util.MXLog.LogMem();
	                	
	                	// When the picture cached at touch start differs from the last screen's
	                	// saved screenshot, a new screen is built from that cached picture, so the
	                	// action lands on the screen as the user saw it when the touch began. For
	                	// example, after moving from activity A to B, the cache shows B while the
	                	// last screen shows A, so a screen named after B is created and receives
	                	// the action.
	                	if (isTakeNewScreen && getCacheBitmap() != null && !getCacheBitmap().isRecycled()) {
	                        Bitmap preScreenShot = BitmapFactory.decodeFile(screen.getScreenShotPath());
	                        // Compare the cached un-capture-bitmap with lastScreen
	                        if (preScreenShot != null && !MXDrawUtils.compareBitmap(getCacheBitmap(), preScreenShot)) {
	                            // Compare the cached un-capture-bitmap with lastScreen
	                            String activityClsName = MXApplicationManager.sharedInstance().getActiveActivitySimpleName();
	                            String browserTitle = sharedInstance().hasWebView() ? sharedInstance().getBrowserTitle() : null;
	                            String screenName = TextUtils.isEmpty(browserTitle) ? activityClsName : browserTitle;
	    	                    screen = session.createNewScreen(screenName, getCacheBitmap());
	                        }
	                        MXDrawUtils.recycleBitmap(preScreenShot);
	                    }
	                	
	                	com.peltetia.mexplorer.util.MXLog.LogMem();
	
	                    if (screen != null) {
	                        // The returned id becomes the result passed back to record,
	                        // addTypingAction or updateAction.
	                        actionId = screen.insertAction(action);
	                    }
	                }
	            }
	    	}
    	}
        return actionId;
    }

    /**
     * Any URL marks the app as showing a web view, which makes screen names prefer the browser
     * title.
     */
    public void setBrowserURL(String browserURL) {
        MXLog.Log(MXLog.LogType.Automator, ">>>>> Browser URL " + browserURL);
        this._browserURL = browserURL;
        if (!_hasWebView) {
            _hasWebView = true;
        }
    }

    public String getBrowserURL() {
        return _browserURL;
    }

    /**
     * A title also marks the web view as present, and getScreenName uses it when it is not empty.
     */
    public void setBrowserTitle(String title) {
        MXLog.Log(MXLog.LogType.Automator, ">>>>> Browser Title " + title);
        this._browserTitle = title;
        if (!_hasWebView) {
            _hasWebView = true;
        }
    }

    public String getBrowserTitle() {
        return _browserTitle;
    }

    public boolean hasWebView() {
        return _hasWebView;
    }

    /**
     * A new screen is named after the browser title when a web view has set one, and after the
     * active activity's simple name otherwise.
     */
    public String getScreenName() {
        String browserTitle = hasWebView() ? getBrowserTitle() : null;
        return TextUtils.isEmpty(browserTitle) ? MXApplicationManager.sharedInstance().getActiveActivitySimpleName() : browserTitle;
    }

    public void setHasWebView(boolean hasWebView) {
        this._hasWebView = hasWebView;
    }

    /**
     * @param action
     * @return Return true if pending action exist and MUST process it, return
     *         false otherwise.
     */
    private boolean processPendingAction(MXAction action) {
        // For the case of input text action: we do not care all action except
        // insert text action
        // if next action input text in the same textfield with previous. We
        // will update generated metadata of previous input text into this
        // sceen/action

        // if current action is NOT input text => reset pending action
        if (action.type == MXEnum.MXAnnotationType.InputText) {
            // Views are compared with equals. A match makes the pending action absorb the new
            // recording data, content and description, and true tells receiveAction to skip
            // insertion. A first input, or one in a different view, becomes the new pending
            // action.
            if (_pendingAction != null && _pendingAction.recordingData.getView() != null
                    && action.recordingData.getView() != null) {
                if (_pendingAction.recordingData.getView().equals(action.recordingData.getView())) {
                    // same action => use new recordingData
                    _pendingAction.recordingData = action.recordingData;
                    // overwrite new content
                    _pendingAction.content = action.content;
                    _pendingAction.description = action.description;
                    return true;
                }
            }

            _pendingAction = action;
        } else {
            // Any non-input action breaks the chain, so input after a tap elsewhere starts a new
            // annotation.
            _pendingAction = null;
        }
        return false;
    }

    /**
     * Clean up captured data
     */
    public void cleanup() {
        // Also forgets web view title, URL and flag, so screen names fall back to activity names.
        MXDrawUtils.recycleBitmap(_beforeActionBitmap);
        clearWebviewContent();
    }

    /**
     * Called by onStopRecording when no script was sent to a focused web view.
     */
    public interface IStopRecording {
        public void OnRecordingStopped(MXSession recordingSession);
    }

    
    public void clearWebviewContent() {
        this._browserTitle = null;
        this._browserURL = null;
        this._hasWebView = false;
    }

    /*
     * This method call before we try to capture "enter_text"
     */
    private boolean addTypingAction(View v, MXSession session) {
    	// Builds a synthetic "enter_text" recording at the centre of the field and inserts it with
    	// RA_TRY_NEW_SCREEN. For example, a 200×80 field at (100, 400) on screen gives the point
    	// (200, 440). Zero-sized views are skipped. When MXTextViewAutomator reports an
    	// editor-action press, the flag is consumed and nothing is recorded. It returns true only
    	// when an action was inserted.
    	boolean ret = false;
    	int[] location = new int[2];
        v.getLocationOnScreen(location);
        int w = v.getWidth();
        int h = v.getHeight();
        
        if (w != 0 && h != 0) {
             
            if (MXTextViewAutomator.isPressOnEditorAction) {
            	// this case occur when you finish "enter" text then press Enter to close keyboard
                // Ignore => set flag false
        		MXTextViewAutomator.isPressOnEditorAction = false;
            }  else {
            	MXPoint p = new MXPoint(location[0] + w/2, location[1] + h/2);
                MXRecordingData recData = new MXRecordingData();
                recData.setView(v);
                recData.viewValue = MXUtils.getStringFromView(v);
                if (v instanceof EditText) {
                    CharSequence textHint = ((EditText) v).getHint();
                    recData.viewName = textHint != null ? textHint.toString() : "";
                }
                
                recData.absolutePoints = new ArrayList<MXPoint>();
                recData.absolutePoints.add(p);
                recData.actionName = "enter_text";
                recData.viewType = "edit box";
                
                MXRecordParam recordParam = new MXRecordParam(MXRecordParam.RecordAction.RA_TRY_NEW_SCREEN);
                MXAction action = MXAction.parseAction(recData);
                if (action != null) {
                	long addedActionId = receiveAction(action, recData.getView(), recordParam);
                    if (-1 != addedActionId) {
                        // update current Id to handle input key for next times
                        updatePreviousAction(recData, session, action);
                        ret = true;
                    }
                }
            }
        } 
	    return ret;
    }
    
    /**
     * Builds the same synthetic "enter_text" data as addTypingAction but inserts it with
     * RA_UPDATE_ACTION_DESCRIPTION_REPLACE_SCREEN. That rewrites the description of the stored tap
     * action and retakes its screen's screenshot instead of adding a new annotation.
     */
    private boolean updateAction(View view, String screenId, String currentActionId, MXSession session) {
    	boolean ret = false;
    	int[] location = new int[2];
        view.getLocationOnScreen(location);
        int w = view.getWidth();
        int h = view.getHeight();
        if (w != 0 && h != 0) {
            if (MXTextViewAutomator.isPressOnEditorAction) {
                // This case happened we click Send/Done triggle after we have clicked on an edittext
                // After we have clicked on An Enter Text field a Done button is displayed which supports closing SIP and finish insert text to this view 
                MXTextViewAutomator.isPressOnEditorAction = false;
            }  else {
            	MXPoint p = new MXPoint(location[0] + w/2, location[1] + h/2);
                MXRecordingData recData = new MXRecordingData();

                recData.setView(view);
                recData.viewValue = MXUtils.getStringFromView(view);
                if (view instanceof EditText) {
                    CharSequence textHint = ((EditText) view).getHint();
                    recData.viewName = textHint != null ? textHint.toString() : "";
                }

                recData.absolutePoints = new ArrayList<MXPoint>();
                recData.absolutePoints.add(p);

                recData.actionName = "enter_text";
                recData.viewType = "edit box";
                
                MXRecordParam recordParam = new MXRecordParam(currentActionId, screenId, MXRecordParam.RecordAction.RA_UPDATE_ACTION_DESCRIPTION_REPLACE_SCREEN);
                MXAction action = MXAction.parseAction(recData);
                if (action != null) {
                	long addedActionId = receiveAction(action, recData.getView(), recordParam);
                    if (-1 != addedActionId) {
                        // update current Id to handle input key for next times
                        updatePreviousAction(recData, session, action);
                        ret = true;
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Finds the given action at index i in the screen's list and pairs it with the one at i+1. The
     * two swap zIndex and createDate, take order numbers i and i+1, and both are written to the
     * database. The result of the last update is returned, or -1 when the action is not in the
     * list. Exceptions during the swap are logged.
     */
    private long swapActionsOnDatePicker(MXScreen currentScreen, MXAction pressDatePickerAction) {
        int swapActionIdx = -1;
        long res = -1;
        swapActionIdx = currentScreen.actions.indexOf(pressDatePickerAction);
        if(swapActionIdx >= 0) {
            MXAnnotationDataSource annotationDataSource = new MXAnnotationDataSource();
            annotationDataSource.open();
            try {
                MXAnnotation insertDateAction = currentScreen.actions.get(swapActionIdx + 1);
                {
                    pressDatePickerAction.orderNumber = swapActionIdx;

                    int zIndexTmp = pressDatePickerAction.zIndex;
                    pressDatePickerAction.zIndex = insertDateAction.zIndex;
                    insertDateAction.zIndex = zIndexTmp;

                    Date tempDate = pressDatePickerAction.createDate;
                    pressDatePickerAction.createDate = insertDateAction.createDate;
                    insertDateAction.createDate = tempDate;
                }
                res = annotationDataSource.update(pressDatePickerAction);

                // swap 
                insertDateAction.orderNumber = swapActionIdx + 1;
                res = annotationDataSource.update(insertDateAction);
            } catch (Exception e) {
                MXLog.Log(MXLog.LogType.Database, "Could not update annotations of screen: " + e);
            }
            annotationDataSource.close();
        }
        return res;
    }
    
    /**
     * Ties the current action to the remembered tap. An "enter_date" moves the tap to the end of
     * its screen and swaps order with the date action, keeping the tap remembered. An "enter_text"
     * in the tapped view deletes the tap. Any new tap replaces the remembered one.
     */
    private void updatePreviousAction(MXRecordingData recordingData, MXSession session, MXAction currentAction) {
        // remember an action have been made before on EditText -> delete it
        if(recordingData.actionName.equals("enter_date") && _prevInsertAction != null) {
            // Date picker support for Date only
            for (MXScreen currentScreen : session.screens) { 
                // Screen and action ids are matched without regard to case.
                if(currentScreen.screenId.compareToIgnoreCase(_prevInsertAction.getScreenId()) == 0) {
                    // Adjust for tap on date that exist on previous screen
                    for (MXAnnotation rmAction : currentScreen.actions) {
                        if(rmAction.id.compareToIgnoreCase(_prevInsertAction.getActionId()) == 0) {
                            // Move it to the end of the action list.
                            currentScreen.actions.remove(rmAction);
                            currentScreen.actions.add(rmAction);
                            currentScreen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
                            MXDataManager.sharedInstance().updateScreen(currentScreen);

                            // Actually replace tap date with insert date action
                            swapActionsOnDatePicker(currentScreen, currentAction);

                            break;
                        }
                    }
                    break;
                }
            }
        }
        
        // A tap followed by typing in the same view keeps only the typing action. The remembered tap
        // annotation is deleted from the database and from its screen in memory.
        if (_prevInsertAction != null && recordingData.actionName.equals("enter_text") && _prevInsertView.get() == recordingData.getView()) {
            // The annotation is deleted from the database first and then from the screen held in
            // memory, so both agree.
            MXAnnotationDataSource annotationDatasource = new MXAnnotationDataSource();
            annotationDatasource.open();
            annotationDatasource.delete(_prevInsertAction.getActionId());
            annotationDatasource.close();

            for (MXScreen currentScreen : session.screens) { 
                if(currentScreen.screenId.compareToIgnoreCase(_prevInsertAction.getScreenId()) == 0) {
                    // Remove previous action has same id in previous screen
                    for (MXAnnotation rmAction : currentScreen.actions) {
                        if(rmAction.id.compareToIgnoreCase(_prevInsertAction.getActionId()) == 0) {
                            // Remove it from action list.
                            currentScreen.actions.remove(rmAction);
                            // If it is not have any action after removed => Remove whole screen
                            if (currentScreen.actions.size() == 0) {
                                currentScreen.status = MXEnum.MXScreenStatus.MXScreenStatusDelete;
                                currentScreen.orderNumber = -1;
                                // Search index of current screen
                                session.screens.remove(currentScreen);
                            } else {
                                currentScreen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
                            }
                            MXDataManager.sharedInstance().updateScreen(currentScreen);
                            break;
                        }
                    }
                    break;
                }
            }
            // The remembered tap is consumed, so a second typing action in the same view deletes
            // nothing more.
            _prevInsertAction = null;
        } else if (tapAction.indexOf(recordingData.actionName.toLowerCase()) >= 0) {
            // reset enter key before have insert text action
            _prevInsertAction = null;
            // Only the newest tap is remembered. Tapping field A and then field B means text typed
            // into A no longer removes A's tap.
            _prevInsertAction = new MXInsertActionResult(currentAction.id, currentAction.screenId, MXRecordResultBase.RecordResultEnum.SUCCEED);
            _prevInsertView = new SoftReference<View>(recordingData.getView());
        }
    }
    
	/**
	 * Flushes text typed into the tracked field but not yet recorded, using the same add-or-update
	 * rule as record. With no tracked field and a focused WebView, a script in the page is asked
	 * to stop capturing and true is returned without calling notify. Otherwise notify runs before
	 * returning false. Tracking is cleared in every case.
	 */
	public boolean onStopRecording(MXSession session, IStopRecording notify) {
		boolean calledJS = false;
		View v = null;
		
		Activity topActivity = MXAutomationManager.getTopActivity();
		if (_currentCaptureViewInfo.currentView != null) {
        	if (topActivity != null) {
            	if (MXAutoCompleteTextView.isFocusOnSearchView && (!(v instanceof SearchView) ||  !(v instanceof  com.actionbarsherlock.widget.SearchView))) {
            		// A SearchView reported by MXAutoCompleteTextView takes the place of the
            		// activity's focus, and the shared flag is reset so it is used once.
            		v = MXAutoCompleteTextView.focusedSearchView;
            		// reset easy access variable
            		MXAutoCompleteTextView.isFocusOnSearchView =false;
            	} else {
    	        	// this case occurs for normal text view
    	        	v = topActivity.getCurrentFocus();
            	}
        	
	        	if (isSupportEditText(v)) {
	        		// Unchanged text compared with the baseline records nothing.
	        		if (_currentCaptureViewInfo.currentValue.compareTo(getTextFromView(v)) != 0) {
	        			if (MXUtils.isNullOrEmptyString(_currentCaptureViewInfo.actionId)) {
	        				addTypingAction(v, session);
	                    } else {
	                        updateAction(v, _currentCaptureViewInfo.screenId, _currentCaptureViewInfo.actionId, session);
	                        _currentCaptureViewInfo.actionId = "";
	                        _currentCaptureViewInfo.screenId = "";
	                    }
	        		}
	            } else if (MXAutoCompleteTextView.isFocusOnSearchView) {
                   	// reset easy access variable
                	MXAutoCompleteTextView.isFocusOnSearchView = false;
                }
	        }
        } else if (topActivity!=null) {
            View currentFocusView = topActivity.getCurrentFocus();
            if (currentFocusView != null && currentFocusView instanceof WebView) {
                WebView wv = (WebView) currentFocusView;
                // The call is wrapped in a try/catch inside the page, so a page without the
                // capture object only logs to its console.
                String callJS = "javascript: try {document.mxCapture.onStopRecording();} catch (ex) {console.log('ERROR ' + ex);}";
                wv.loadUrl(callJS);
                calledJS = true;
            }
        }
		
		_currentCaptureViewInfo.clean();
		
		if (!calledJS) {
			if (notify != null) {
				notify.OnRecordingStopped(session);
			}
		}
		
		return calledJS;
	}
	
    /**
     * State of the one followed text field: a soft reference, its text when tracking began, and
     * the screen and action ids of a tap recorded on it. Empty ids mean no tap is linked.
     */
    private class MXCurrentCaptureView{
    	private SoftReference<View> currentView = null;
    	private String currentValue = "";
    	private String screenId = "";
    	private String actionId = "";
    	
    	private void clean() {
    		currentView = null;
    		currentValue = "";
    		screenId = "";
    		actionId = "";
    	}
    	
    	/**
    	 * A null value changes nothing and returns false. Otherwise the value becomes the baseline
    	 * and true is returned only if it differed. For example, baseline "ab" and value "abc"
    	 * give true, then "abc" again gives false.
    	 */
    	private boolean setTextValue(String value) {
    		boolean res = false;
    		if (value != null) {
    			if (currentValue.compareTo(value) != 0) {
    				res = true;
    			}
    			currentValue = value;
    		}  
    		
    		return res;
    	}
    	
    	/**
    	 * Null clears the reference and baseline but keeps the ids. An unsupported non-null view
    	 * is ignored entirely. A supported view becomes the tracked one, with its current text as
    	 * baseline and the ids cleared when isResetId is true.
    	 */
    	private void setViewRef(View v, boolean isResetId) {
    		if (v == null) {
    			if (currentView != null) {
        			currentView.clear();
            	}
            	currentView = null;
            	currentValue = "";
        	} else if (isSupportEditText(v)) {
    			currentView = new SoftReference<View>(v);
            	currentValue = getTextFromView(v);
            	if (isResetId) {
            		screenId = "";
            		actionId = "";
            	}
        	}
    	}
    	
    	/**
    	 * Compares identity with the referenced view. With no reference it is false, and once the
    	 * reference is cleared it matches only a null argument.
    	 */
    	private boolean isSameView(View v) {
    		return (currentView != null && currentView.get() == v);
    	}
    }
}
