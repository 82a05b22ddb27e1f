/*
 * Shows the loading layout inside the MXDialog frame. onCreateView inflates it, fills the
 * inherited _rootView and _mainView from it, and routes backdrop touches to the inherited onTouch,
 * so a press outside the panel can cancel the dialog.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.peltetia.mexplorer.R;

/**
 * Dialog that shows only a spinning indicator while a request runs.
 */
public class MXLoadingDialog extends MXDialog {

	public MXLoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mx_loading_dialog_layout, container, false);
		_rootView = (RelativeLayout) v.findViewById(R.id.rootView);
		_mainView = (RelativeLayout) v.findViewById(R.id.mainView);
		_rootView.setOnTouchListener(this);
		return v;
	}
}
