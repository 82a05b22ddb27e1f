package com.peltetia.mexplorer.automation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.peltetia.mexplorer.automation.automator.MXViewAutomator;
import com.peltetia.mexplorer.model.MXPoint;

import java.util.ArrayList;

/**
 * Collects the points of a gesture in screen coordinates and, when it ends, hands it to the
 * automator as "tap" or "MotionPan". The point list is shared: a parent (a ViewPager) that takes
 * over a gesture from a child continues the child's points.
 */
public class MXTouchListener implements View.OnTouchListener {

	private static final ArrayList<MXPoint> _points = new ArrayList<MXPoint>();

	private final MXViewAutomator _automator;

	public MXTouchListener(MXViewAutomator automator) {
		_automator = automator;
	}

	public static ArrayList<MXPoint> getPoints() {
		return _points;
	}

	public static void clearPoints() {
		_points.clear();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearPoints();
			_points.add(new MXPoint((int) event.getRawX(), (int) event.getRawY()));
			MXRecorderManager.sharedInstance().cacheBeginTouchBitmap();
			break;
		case MotionEvent.ACTION_MOVE:
			_points.add(new MXPoint((int) event.getRawX(), (int) event.getRawY()));
			break;
		case MotionEvent.ACTION_UP:
			// Recorded before the view handles the UP (and moves the focus), so text typed in the
			// previously focused field is flushed first.
			MXPoint end = new MXPoint((int) event.getRawX(), (int) event.getRawY());
			_points.add(end);
			MXPoint start = _points.get(0);
			boolean isPan = Math.hypot(end.x - start.x, end.y - start.y) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
			String gesture = isPan ? "MotionPan" : "tap";
			if (!_automator.skipAction(gesture)) {
				_automator.record(gesture, null, null);
			}
			clearPoints();
			break;
		}
		return false;
	}
}
