/*
 * Builds and shows themed one-button alert dialogs. oneButtonAlert sets up an unshown
 * MXAlertDialog from the configured theme, with a complete-button attribute, the alert title and
 * the given message. alertWithMessage shows that dialog with its own listener, so a caller that
 * needs other behaviour should take oneButtonAlert and attach a listener itself.
 */
package com.peltetia.mexplorer.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.util.MXEnum.MXTheme;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXAlertDialog.MXAlertDialogStyle;
import com.peltetia.mexplorer.view.MXDialog;
import com.peltetia.mexplorer.view.MXListViewDialog;

public class MXAlertUtils {

	/**
	 * Shorthand that centres the message with Gravity.CENTER.
	 */
	public static void alertWithMessage(Activity activity, String message) {
		alertWithMessage(activity, message, Gravity.CENTER);
	}

	/**
	 * One-button alert in the configured theme; the button dismisses it. A null activity (a
	 * detached fragment) shows nothing.
	 */
	public static void alertWithMessage(Activity activity, String message, int gravity) {
		if (activity == null)
			return;
		MXAlertDialog alert = oneButtonAlert(activity, message, gravity);
		// Only the two button callbacks act, and both dismiss; the list-item, dismiss and cancel
		// callbacks are left empty because this dialog has one button and no list.
		alert.setMXListener(new MXDialog.MXDialogListener() {
			@Override
			public void onDialogLeftButtonClick(MXDialog dialog, View v) {
				dialog.dismissDialog();
			}

			@Override
			public void onDialogRightButtonClick(MXDialog dialog, View v) {
				dialog.dismissDialog();
			}

			@Override
			public void onItemClickListView(MXListViewDialog dialog, AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onDialogDismiss() {
			}

			@Override
			public void onDialogCancel() {
			}
		});
		alert.showDialog();
	}

	/** The one-button alert, not shown yet, for a caller that listens to it itself. */
	public static MXAlertDialog oneButtonAlert(Activity activity, String message, int gravity) {
		// MXThemeLight maps to the light style, and any other theme value maps to the dark style.
		int theme = MXConfigs.sharedInstance().getTheme() == MXTheme.MXThemeLight ? R.style.MXTheme_Light : R.style.MXTheme_Dark;
		MXAlertDialog alert = new MXAlertDialog(activity, theme, gravity);
		alert.setStyle(MXAlertDialogStyle.MXAlertDialogStyleOneButton);
		alert.setLeftButtonAttr(R.attr.mx_btn_complete);
		// The activity must be non-null here because its getString is called; only
		// alertWithMessage checks for null.
		alert.setTitle(activity.getString(R.string.str_msg_alert));
		alert.setMessage(message);
		return alert;
	}
}
