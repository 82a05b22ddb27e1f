/*
 * Attaches to a clickable view by chaining its touch listener, so each touch reaches this
 * automator's MXTouchListener before the host's listener. A finished gesture comes back through
 * skipAction and record, and record passes it to MXRecorderManager.
 */
package com.peltetia.mexplorer.automation.automator;

import android.view.MotionEvent;
import android.view.View;

import com.peltetia.mexplorer.automation.MXRecordParam;
import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.automation.MXTouchListener;
import com.peltetia.mexplorer.automation.recordResult.MXRecordResultBase;
import com.peltetia.mexplorer.model.MXRecordingData;

/**
 * Records taps on a clickable view. Subclasses handle more specific views.
 */
public class MXViewAutomator extends MXBaseAutomator implements View.OnTouchListener {

	/**
	 * There is one per automator, with this automator as its target, but the point list it fills
	 * is static and shared by all of them.
	 */
	private final MXTouchListener _touchListener = new MXTouchListener(this);

	@Override
	public Class<?> getComponentClass() {
		return View.class;
	}

	@Override
	public String getComponentType() {
		return "button";
	}

	/**
	 * The view that actions are recorded on.
	 */
	public View getView() {
		return (View) getComponent();
	}

	@Override
	public boolean installDefaultListeners() {
		// Returns true even when chaining failed, since chainListenerFor only logs, so
		// MXAutomationManager keeps this automator for the view.
		chainListenerFor(View.OnTouchListener.class, "setOnTouchListener");
		return true;
	}

	/**
	 * Gestures this automator does not record: all but taps.
	 */
	public boolean skipAction(String actionName) {
		return !"tap".equalsIgnoreCase(actionName);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return _touchListener.onTouch(v, event);
	}

	public MXRecordResultBase record(String actionName, MXRecordingData data, MXRecordParam param) {
		// Subclasses pass prepared data (a date, a web action). Taps arrive with null and are
		// described from getView, which a subclass may point at a parent.
		if (data == null) {
			data = MXRecordingData.parseFromView(getView(), getComponentType());
		}
		return MXRecorderManager.sharedInstance().record(actionName, data, param);
	}
}
