/*
 * Builds recorded user gestures from MXRecordingData and carries them through a JSON text form.
 * parseAction maps the action name and direction to an annotation type, copies the points and
 * writes an English description. getMetaData writes the raw recording fields and points as JSON,
 * and parseMetaData reads them back and runs parseAction again, so type and description are
 * derived again rather than stored.
 */
package com.peltetia.mexplorer.model;

import android.text.TextUtils;

import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public class MXAction extends MXAnnotation {

	/**
	 * The data this action was parsed from; getMetaData reads it and needs it non-null.
	 */
	public MXRecordingData recordingData;

	public MXAction() {
	}

	/**
	 * Names are matched ignoring case, "_" and a "Motion" prefix: tap, doubletap, longpress,
	 * pan (direction in actionAdditionInfo, MXPoint.DIRECTION_*), pinchin, pinchout,
	 * enter_text and enter_date. Returns null for anything else or when there is no point.
	 */
	public static MXAction parseAction(MXRecordingData data) {
		if (data == null || data.actionName == null || data.absolutePoints == null || data.absolutePoints.isEmpty()) {
			return null;
		}
		MXAnnotationType type = typeOf(data.actionName, data.actionAdditionInfo);
		if (type == MXAnnotationType.Invalid) {
			return null;
		}
		MXAction action = new MXAction();
		action.recordingData = data;
		action.type = type;
		// Copied, so later changes to the recording's list do not change the action's points.
		action.points = new ArrayList<MXPoint>(data.absolutePoints);
		action.startPoint = action.points.get(0);
		action.content = data.viewValue;
		action.description = describe(type, data);
		return action;
	}

	private static MXAnnotationType typeOf(String actionName, String info) {
		// Example: "Motion_Double_Tap" becomes "motiondoubletap", then "doubletap" after the
		// six-letter prefix is cut.
		String name = actionName.toLowerCase(Locale.US).replace("_", "");
		if (name.startsWith("motion")) {
			name = name.substring(6);
		}
		switch (name) {
		case "tap":
			return MXAnnotationType.Tap;
		case "doubletap":
			return MXAnnotationType.DoubleTap;
		case "longpress":
			return MXAnnotationType.LongPress;
		case "pinchin":
			return MXAnnotationType.PinchIn;
		case "pinchout":
			return MXAnnotationType.PinchOut;
		case "entertext":
		case "enterdate":
			return MXAnnotationType.InputText;
		// A pan whose info matches no direction falls out of the switch and is rejected as
		// Invalid.
		case "pan":
			if (MXPoint.DIRECTION_LEFT.equals(info)) {
				return MXAnnotationType.PanLeft;
			} else if (MXPoint.DIRECTION_RIGHT.equals(info)) {
				return MXAnnotationType.PanRight;
			} else if (MXPoint.DIRECTION_UP.equals(info)) {
				return MXAnnotationType.PanUp;
			} else if (MXPoint.DIRECTION_DOWN.equals(info)) {
				return MXAnnotationType.PanDown;
			}
		}
		return MXAnnotationType.Invalid;
	}

	private static String describe(MXAnnotationType type, MXRecordingData data) {
		// The view name is preferred; the value is used only when the name is empty. Example: type
		// Button, name "", value "OK" gives Button "OK".
		String label = TextUtils.isEmpty(data.viewName) ? data.viewValue : data.viewName;
		String target = data.viewType + (TextUtils.isEmpty(label) ? "" : " \"" + label + "\"");
		switch (type) {
		case InputText:
			return "Enter \"" + (data.viewValue != null ? data.viewValue : "") + "\" in " + target;
		case DoubleTap:
			return "Double tap on " + target;
		case LongPress:
			return "Long press on " + target;
		case PanLeft:
			return "Swipe left on " + target;
		case PanRight:
			return "Swipe right on " + target;
		case PanUp:
			return "Swipe up on " + target;
		case PanDown:
			return "Swipe down on " + target;
		case PinchIn:
			return "Pinch in on " + target;
		case PinchOut:
			return "Pinch out on " + target;
		// Only Tap reaches here, because parseAction has already rejected Invalid.
		default:
			return "Tap on " + target;
		}
	}

	public String getMetaData() {
		JSONObject json = new JSONObject();
		try {
			// Null values are left out of the object by JSONObject.put, so parseMetaData reads
			// them back as null through optString.
			json.put("actionName", recordingData.actionName);
			json.put("viewType", recordingData.viewType);
			json.put("viewName", recordingData.viewName);
			json.put("viewValue", recordingData.viewValue);
			json.put("actionAdditionInfo", recordingData.actionAdditionInfo);
			JSONArray array = new JSONArray();
			for (MXPoint p : points) {
				// Each point is stored as a two-element [x, y] array.
				array.put(new JSONArray().put(p.x).put(p.y));
			}
			json.put("points", array);
		} catch (JSONException e) {
			MXLog.Log(LogType.Automator, "Could not build action metadata: " + e);
		}
		return json.toString();
	}

	/** The action that getMetaData describes, or null. */
	public static MXAction parseMetaData(String metaData) {
		try {
			JSONObject json = new JSONObject(metaData);
			MXRecordingData data = new MXRecordingData();
			data.actionName = json.optString("actionName", null);
			data.viewType = json.optString("viewType", null);
			data.viewName = json.optString("viewName", null);
			data.viewValue = json.optString("viewValue", null);
			data.actionAdditionInfo = json.optString("actionAdditionInfo", null);
			data.absolutePoints = new ArrayList<MXPoint>();
			// A missing "points" key throws, so the whole parse returns null.
			JSONArray array = json.getJSONArray("points");
			for (int i = 0; i < array.length(); i++) {
				data.absolutePoints.add(new MXPoint((float) array.getJSONArray(i).getDouble(0), (float) array.getJSONArray(i).getDouble(1)));
			}
			// Returns null for an unknown action name or an empty point list, just as parseAction
			// does.
			return parseAction(data);
		} catch (JSONException e) {
			MXLog.Log(LogType.Automator, "Invalid action metadata: " + e);
			return null;
		}
	}

	@Override
	public String toString() {
		return "MXAction " + type + " at " + startPoint + ": " + description;
	}
}
