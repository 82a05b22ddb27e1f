/*
 * Shows upload progress while the active session is completed. The constructor takes the active
 * session from MXDataManager and uses its screen count as the initial total. showDialog shows the
 * dialog and starts session.completeSession with this object as the listener. Progress callbacks
 * store the counts and post an empty message so the Handler refreshes the text, while success or
 * failure goes to the optional completion listener before the dialog is dismissed.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXSession.CompleteSessionStatusCode;
import com.peltetia.mexplorer.model.MXSession.MXCompleteSessionListener;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MXCompleteSessionProgressDialog extends MXDialog implements
		MXCompleteSessionListener {

	public interface MXCompleteSessionProgressListener {
		public void onCompleteSessionSuccess();

		public void onCompleteSessionFail(CompleteSessionStatusCode statusCode,
				CharSequence errorMessage);
	};

	long totalTime;

	MXCompleteSessionProgressListener _listener;

	TextView _text;

	int _total = 0;
	int _progress = 0;
	TimerTask updateTask;
	Timer updateTimer;
	MXSession session;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the dialog and runs updateText there, whichever thread sent the progress report.
	 */
	Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateText();
			super.handleMessage(msg);
		}
	};

	public MXCompleteSessionProgressDialog(Context context, int theme) {
		super(context, theme);

		session = MXDataManager.sharedInstance().getActiveSession();
		_progress = 0;
		// An active session must exist when the dialog is constructed; the initial total lets the
		// text show counts before the first update arrives.
		_total = session.screens.size();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_text != null) {
			String currentText = MXUtils.safeCharSeqToString(_text.getText());
			// Saved so onCreateView can restore the exact message shown before the view was
			// re-created.
			outState.putString("currentText", currentText);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mx_progress_dialog_layout,
				container, false);

		_text = (TextView) v.findViewById(R.id.tv_progress);
		// The start report comes before the view exists.
		updateText();
		// A restored non-empty text overrides the one just computed by updateText.
		if (savedInstanceState != null) {
			String currentText = savedInstanceState.getString("currentText");
			if (!currentText.isEmpty()) {
				_text.setText(currentText);
			}
		}

		_rootView = (RelativeLayout) v.findViewById(R.id.rootView);
		_mainView = (RelativeLayout) v.findViewById(R.id.mainView);

		return v;
	}

	@Override
	public void showDialog() {
		super.showDialog();

		// Refreshes the text before the upload starts; if onCreateView has not run yet, _text is
		// null and nothing changes.
		updateText();
		session.completeSession(this);
	}

	public void setTotal(int total) {
		_total = total;
	}

	protected void updateText() {

		// A total of 0 shows the generic uploading string; otherwise an update reporting 3
		// uploaded of 10 gives "Uploaded Screens: 3 of 10".
		if (_total == 0) {
			String txt = _context.getString(R.string.str_uploading);
			if (_text != null) {
				_text.setText(txt);
			}
		} else {
			if (_text != null) {
				_text.setText("Uploaded Screens: " + _progress + " of "
						+ _total);
			}
		}
	}

	@Override
	public void onCompleteSessionStart(String sessionId) {
		_progress = 0;
		_handler.sendEmptyMessage(0);
	}

	@Override
	public void onCompleteSessionUpdate(String sessionId, int uploadedCount,
			int totalScreen) {
		_progress = uploadedCount;
		_total = totalScreen;
		_handler.sendEmptyMessage(0);
	}

	@Override
	public void onCompleteSessionSuccess(String sessionId) {
		if (_listener != null) {
			_listener.onCompleteSessionSuccess();
		}

		// The completion listener is told before the dialog is dismissed.
		dismissDialog();
	}

	@Override
	public void onCompleteSessionFail(String sessionId,
			CompleteSessionStatusCode statusCode, CharSequence errorMessage) {
		if (_listener != null) {
			_listener.onCompleteSessionFail(statusCode, errorMessage);
		}

		dismissDialog();
	}

	/** ----------------------------Public Methods ------------------- */

	public void setCompleteListener(MXCompleteSessionProgressListener listener) {
		_listener = listener;
	}

	/** ----------------------------End-of Public Methods ------------------- */

}
