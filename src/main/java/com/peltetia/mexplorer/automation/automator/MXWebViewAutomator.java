package com.peltetia.mexplorer.automation.automator;

import android.webkit.WebView;

import com.peltetia.mexplorer.automation.web.MXWebViewRecorder;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Records a WebView (or Cordova's SystemWebView) through the page scripts: CaptureMobile.js sends
 * each action as JSON {action, type, name, value, x, y, width, height}, where x and y are CSS
 * pixels in a viewport of width by height.
 */
public class MXWebViewAutomator extends MXViewAutomator {

	@Override
	public Class<?> getComponentClass() {
		return WebView.class;
	}

	@Override
	public String getComponentType() {
		return "web view";
	}

	@Override
	public boolean installDefaultListeners() {
		new MXWebViewRecorder((WebView) getComponent());
		return true;
	}

	public void recordWebString(boolean isZoom, boolean isZoomIn, String json) {
		WebView webView = (WebView) getComponent();
		if (isZoom) {
			MXRecordingData zoom = MXRecordingData.parseFromView(webView, getComponentType());
			// spreading the fingers (pinch out) zooms in
			record(isZoomIn ? "pinchout" : "pinchin", zoom, null);
		}
		try {
			JSONObject obj = new JSONObject(json);
			int[] location = new int[2];
			webView.getLocationOnScreen(location);
			int x = location[0] + (int) (obj.getDouble("x") * webView.getWidth() / obj.getDouble("width"));
			int y = location[1] + (int) (obj.getDouble("y") * webView.getHeight() / obj.getDouble("height"));
			MXRecordingData data = new MXRecordingData();
			data.setView(webView);
			data.viewType = obj.optString("type");
			data.viewName = obj.optString("name");
			data.viewValue = obj.optString("value");
			data.absolutePoints = new ArrayList<MXPoint>();
			data.absolutePoints.add(new MXPoint(x, y));
			record(obj.getString("action"), data, null);
		} catch (JSONException e) {
			MXLog.Log(MXLog.LogType.WebView, "Invalid web action " + json + ": " + e);
		}
	}
}
