/*
 * One recorded interaction with a view: action name, view type, name, value, extra info and screen
 * points. parseFromView fills everything but the action fields from a live view, using its content
 * description, then its resource id name, as the view name. The view itself is held weakly, so
 * getView may return null once the view is gone.
 */
package com.peltetia.mexplorer.model;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.peltetia.mexplorer.util.MXUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MXRecordingData {

	public String actionName;
	public String viewType;
	public String viewName;
	public String viewValue;
	public String actionAdditionInfo;
	/**
	 * Absolute screen coordinates; parseFromView stores one point, the view's centre.
	 */
	public ArrayList<MXPoint> absolutePoints;

	// Weak, so recorded data never keeps a host view alive.
	private WeakReference<View> _view;

	public MXRecordingData() {
	}

	public View getView() {
		return _view != null ? _view.get() : null;
	}

	public void setView(View view) {
		_view = view != null ? new WeakReference<View>(view) : null;
	}

	/**
	 * actionName and actionAdditionInfo are left null for the caller to set.
	 */
	public static MXRecordingData parseFromView(View view, String componentType) {
		MXRecordingData data = new MXRecordingData();
		data.setView(view);
		data.viewType = componentType;
		CharSequence desc = view.getContentDescription();
		String name = desc != null ? desc.toString() : null;
		// Falls back to the resource id name only when there is no content description and the
		// view has an id.
		if (name == null && view.getId() != View.NO_ID) {
			try {
				name = view.getResources().getResourceEntryName(view.getId());
			} catch (Resources.NotFoundException e) {
			}
		}
		// Empty, not null, when neither source gives a name.
		data.viewName = name != null ? name : "";
		// Only text views give a value; other views get an empty string.
		data.viewValue = view instanceof TextView ? MXUtils.safeCharSeqToString(((TextView) view).getText()) : "";
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		data.absolutePoints = new ArrayList<MXPoint>();
		// Half sizes use integer division: a view at (100, 200) sized 51 by 30 gives (125, 215).
		data.absolutePoints.add(new MXPoint(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2));
		return data;
	}

	@Override
	public String toString() {
		return "action=" + actionName + ", viewType=" + viewType + ", viewName=" + viewName + ", viewValue=" + viewValue
				+ ", info=" + actionAdditionInfo + ", points=" + absolutePoints;
	}
}
