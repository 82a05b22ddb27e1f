/*
 * Builds a non-cancelable alert dialog with an optional header title, a message and one or two
 * buttons whose backgrounds come from theme attributes. Callers configure it through the setters,
 * which only store values in fields. onCreateView reads those fields once when it inflates the
 * layout, so changes made after the view exists are not shown. onClick routes button taps to the
 * inherited listener as left or right events.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXThemeUtils;

public class MXAlertDialog extends MXDialog implements OnClickListener {

	public enum MXAlertDialogStyle {
		MXAlertDialogStyleOneButton, MXAlertDialogStyleTwoButton
	}

	MXAlertDialogStyle _style = MXAlertDialogStyle.MXAlertDialogStyleTwoButton;
	String _title;
	String _message;
	/**
	 * Gravity applied to the message text; the three-argument constructor replaces the centered
	 * default.
	 */
	int _textAlign = Gravity.CENTER;
	/**
	 * These hold theme attributes, not drawables: each is resolved to a resource id through
	 * MXThemeUtils when the view is created.
	 */
	int _leftButtonAttr = R.attr.mx_btn_cancel;
	int _rightButtonAttr = R.attr.mx_btn_complete;

	private RelativeLayout _headerBar;
	private TextView _titleView;
	private TextView _messageView;
	private Button _leftButton;
	private Button _rightButton;

	/** ------------constructors------------- */

	public MXAlertDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
	}

	public MXAlertDialog(Context context, int theme, int textAlign) {
		super(context, theme);
		setCancelable(false);

		_textAlign = textAlign;
	}

	/** ----------end-constructors----------- */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;

		// Any failure while inflating or wiring views is printed and swallowed, so the method can
		// return null or a partly set-up view.
		try {
			v = inflater.inflate(R.layout.mx_alert_dialog_layout, container,
					false);
			_mainView = (RelativeLayout) v.findViewById(R.id.mainView);
			_rootView = (RelativeLayout) v.findViewById(R.id.rootView);
			_headerBar = (RelativeLayout) v.findViewById(R.id.headerBar);

			_titleView = (TextView) v.findViewById(R.id.titleTextView);
			_messageView = (TextView) v.findViewById(R.id.messageTextView);

			_leftButton = (Button) v.findViewById(R.id.leftButton);
			_rightButton = (Button) v.findViewById(R.id.rightButton);

			_leftButton.setBackgroundResource(MXThemeUtils
					.getDefaultResourceIdByAttribute(_context, _leftButtonAttr));
			_rightButton.setBackgroundResource(MXThemeUtils
					.getDefaultResourceIdByAttribute(_context,
							_rightButtonAttr));

			_leftButton.setOnClickListener(this);
			_rightButton.setOnClickListener(this);

			_rootView.setOnTouchListener(this);
			_messageView.setGravity(_textAlign);

			View second = v.findViewById(R.id.secondDialogButton);
			// Only the container with id secondDialogButton is hidden; both buttons keep their
			// click listeners.
			if (_style == MXAlertDialogStyle.MXAlertDialogStyleOneButton) {
				second.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(_message)) {
				_messageView.setText(_message);
				_titleView.setText(_title);
			}

			// An empty or null title hides the whole header bar, so a message-only alert has no
			// blank header.
			if (!TextUtils.isEmpty(_title)) {
				_titleView.setText(_title);
			} else {
				_headerBar.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return v;
	}

	/* ------------------onClick delegate---------------- */

	@Override
	public void onClick(View view) {
		// Taps are matched by identity against the two buttons, and without a listener a tap does
		// nothing.
		if (view.equals(_leftButton)) {
			if (_listener != null) {
				this._listener.onDialogLeftButtonClick(this, view);
			}
		} else if (view.equals(_rightButton)) {
			if (_listener != null) {
				this._listener.onDialogRightButtonClick(this, view);
			}
		}
	}

	/* --------------end-onClick delegate---------------- */

	/** -------------------------Public Methods--------------------- */

	public void setStyle(MXAlertDialogStyle style) {
		_style = style;
	}

	public void setTitle(CharSequence title) {
		// The title must be non-null because toString is called on it, and the stored value is
		// only read in onCreateView.
		_title = title.toString();
	}

	public void setMessage(CharSequence message) {
		_message = message.toString();
	}

	public void setLeftButtonAttr(int leftButtonAttr) {
		_leftButtonAttr = leftButtonAttr;
	}

	public void setRightButtonAttr(int rightButtonAttr) {
		_rightButtonAttr = rightButtonAttr;
	}

	/** -------------------end-Public Methods--------------------- */
}
