/*
 * Provides the base for full-screen dialog fragments that keep a shared count of how many are on
 * screen and report dismiss and cancel to an optional listener. A subclass inflates its layout in
 * onCreateView and must set _rootView and _mainView. Touches on _rootView reach onTouch, which
 * cancels the dialog when a press lands outside _mainView. showDialog and dismissDialog move their
 * work onto the main thread.
 */
package com.peltetia.mexplorer.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

/**
 * Full-screen dialog fragment: _rootView is the backdrop, _mainView the panel. Show and dismiss
 * may be called from any thread. getShowCounter counts the dialogs currently shown.
 */
public abstract class MXDialog extends DialogFragment implements View.OnTouchListener {

	/**
	 * Of these callbacks, the base class itself calls only onDialogDismiss and onDialogCancel.
	 */
	public interface MXDialogListener {
		void onDialogLeftButtonClick(MXDialog dialog, View v);

		void onDialogRightButtonClick(MXDialog dialog, View v);

		void onItemClickListView(MXListViewDialog dialog, AdapterView<?> parent, View view, int position, long id);

		void onDialogDismiss();

		void onDialogCancel();
	}

	/**
	 * Changed only in onCreateDialog and onDismiss, which run on the main thread.
	 */
	private static int _showCounter = 0;

	protected Context _context;
	protected RelativeLayout _rootView;
	protected RelativeLayout _mainView;
	protected MXDialogListener _listener;
	/**
	 * Guards the shared count so each instance adds at most one and removes only what it added.
	 */
	private boolean _counted = false;

	public MXDialog() {
	}

	public MXDialog(Context context, int theme) {
		_context = context;
		// showDialog casts the context to Activity, so callers must pass one here.
		setStyle(STYLE_NO_TITLE, theme);
	}

	public static int getShowCounter() {
		return _showCounter;
	}

	public void setMXListener(MXDialogListener listener) {
		_listener = listener;
	}

	/** Posted in call order, so a dismiss that follows a show never overtakes it. */
	public void showDialog() {
		// commitAllowingStateLoss lets the add go through even after the activity has saved its
		// state; the tag is the runtime class name.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				((Activity) _context).getFragmentManager().beginTransaction()
						.add(MXDialog.this, getClass().getName()).commitAllowingStateLoss();
			}
		});
	}

	public void dismissDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismissAllowingStateLoss();
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Replaces the constructor's context, so a fragment built through the empty constructor
		// gets one too.
		_context = context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Transparent, so only the layout's own backdrop shows around the panel.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (!_counted) {
			_counted = true;
			_showCounter++;
		}
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sized to fill the screen once the dialog is shown, so _rootView covers everything and
		// catches presses outside the panel.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Reached by dismiss(), dismissDialog(), cancel and view destruction alike. */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A second dismiss leaves the count alone: two dialogs shown give 2, and dismissing one of
		// them twice gives 1.
		if (_counted) {
			_counted = false;
			_showCounter--;
		}
		if (_listener != null) {
			_listener.onDialogDismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Dialog.cancel also dismisses, so the listener hears onDialogCancel and then
		// onDialogDismiss.
		if (_listener != null) {
			_listener.onDialogCancel();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a press can cancel, and only while the fragment is cancelable; moves and releases
		// do nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN && isCancelable()) {
			Rect r = new Rect();
			// _mainView must already be set. If the panel spans (100,400)-(980,1400), a press at
			// raw (50,200) cancels, while one at (500,800) does nothing.
			_mainView.getGlobalVisibleRect(r);
			if (!r.contains((int) event.getRawX(), (int) event.getRawY())) {
				getDialog().cancel();
			}
		}
		// Every touch on the backdrop is consumed, whether inside the panel or not.
		return true;
	}
}
