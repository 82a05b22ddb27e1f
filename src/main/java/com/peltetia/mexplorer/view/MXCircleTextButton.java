/*
 * Renders a label on a button through a private LinearLayout holding a TextView that is never
 * attached to the view tree. The accessors forward text, color and size to that TextView. After
 * the Button's own drawing, onDraw measures, lays out and draws the layout onto the canvas on
 * every frame.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;

public class MXCircleTextButton extends Button {

	Paint _paint = new Paint();
	LinearLayout _linearLayout;
	TextView _textView;

	int _textColor;
	int _fontSize;

	public MXCircleTextButton(Context context) {
		super(context);
		init();
	}

	public MXCircleTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MXCircleTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** -------------------------Private Methods--------------------- */
	
	void init() {
		_linearLayout = new LinearLayout(this.getContext());
		_linearLayout.setGravity(Gravity.CENTER);

		_textView = new TextView(this.getContext());
		// This label is shown until setText is called.
		_textView.setText("Abc");
		_textView.setGravity(Gravity.CENTER);

		_linearLayout.addView(_textView);

		// TextView.setTextSize with one argument uses scaled pixels, so 14 here means 14sp.
		setFontSize(14);
		setTextColor(this.getContext().getResources()
				.getColor(R.color.mx_draw_red));
	}

	/** -------------------------End-of Private Methods--------------------- */

	
	
	/** -------------------------Accessors--------------------- */

	@Override
	public String getText() {
		// Returns the inner label, not the text held by the Button itself.
		return _textView.getText().toString();
	}

	/**
	 * This is an overload taking String, so calls passing another CharSequence type still reach
	 * the Button's own setText and change its own text instead.
	 */
	public void setText(String text) {
		_textView.setText(text);
	}

	public int getTextColor() {
		return _textColor;
	}

	@Override
	public void setTextColor(int textColor) {
		_textColor = textColor;
		_textView.setTextColor(_textColor);
	}

	public int getFontSize() {
		return _fontSize;
	}

	public void setFontSize(int fontSize) {
		_fontSize = fontSize;
		_textView.setTextSize(fontSize);
	}

	/** -------------------------End-of Accessors--------------------- */

	
	
	
	/** -------------------------Override Methods--------------------- */
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Layout is redone on every draw because no parent ever measures or lays out the detached
		// layout; its gravity centers the label in the full canvas area.
		_linearLayout.measure(canvas.getWidth(), canvas.getHeight());
		_linearLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		_linearLayout.draw(canvas);
	}

	/** ---------------------------End-of Override Methods--------------------- */
	
}
