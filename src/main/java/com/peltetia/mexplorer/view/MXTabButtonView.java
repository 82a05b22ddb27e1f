package com.peltetia.mexplorer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;

/**
 * Tab with an icon above a label. Its selected and pressed states reach both children, so
 * selector drawables and colour lists follow the tab.
 */
public class MXTabButtonView extends RelativeLayout {

	private ImageView _tabIcon;
	private TextView _tabText;

	public MXTabButtonView(Context context) {
		super(context);
		init();
	}

	public MXTabButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MXTabButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.mx_tab_view_layout, this, true);
		_tabIcon = (ImageView) findViewById(R.id.tabIcon);
		_tabText = (TextView) findViewById(R.id.tabText);
	}

	public void setTabText(String text) {
		_tabText.setText(text);
	}

	public void setTabIconResource(int resId) {
		_tabIcon.setImageResource(resId);
	}
}
