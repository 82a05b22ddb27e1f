/*
 * Small view and text helpers. They cover dp-to-pixel conversion, a tablet check that reads a
 * resource string through the application context, and hit-testing a raw screen point against a
 * view. They also read text null-safely from edit and search views, and hide the soft keyboard.
 */
package com.peltetia.mexplorer.util;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXApplicationManager;

public class MXUtils {

	public static int convertDpToPixel(Context context, float dp) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel; for
		// example, 3dp at density 1.5 is 4.5, plus 0.5 is 5.0, which gives 5 rather than 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The device type string is "tablet" in the large-screen resources.
	 */
	public static boolean isTabletDevice() {
		Context context = MXApplicationManager.sharedInstance().getApplicationContext();
		return "tablet".equals(context.getString(R.string.mx_device_type));
	}

	/**
	 * x and y are raw screen coordinates.
	 */
	public static boolean isPointInsideView(float x, float y, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Location is the view's top-left corner on screen; all edges are inclusive, so x equal to
		// left plus width still counts as inside.
		return x >= location[0] && x <= location[0] + view.getWidth()
				&& y >= location[1] && y <= location[1] + view.getHeight();
	}

	public static String safeCharSeqToString(CharSequence cs) {
		return cs == null ? "" : cs.toString();
	}

	public static boolean isNullOrEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Gives the same text as MXRecorderManager's baseline reading.
	 */
	public static String getStringFromView(View v) {
		// An EditText whose text is null falls through to the empty string, and any view type not
		// listed also yields "".
		if (v instanceof EditText) {
			Editable txt = ((EditText) v).getText();
			if (txt != null)
				return txt.toString();
		} else if (v instanceof SearchView) {
			return safeCharSeqToString(((SearchView) v).getQuery());
		} else if (v instanceof com.actionbarsherlock.widget.SearchView) {
			return safeCharSeqToString(((com.actionbarsherlock.widget.SearchView) v).getQuery());
		}
		return "";
	}

	public static void hideKeyboard(Activity activity, View view) {
		// With a null activity or view nothing happens.
		if (activity != null && view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
