package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;

/**
 * Button drawn as a filled circle in the note or time type colour, with its label (one upper-case
 * letter) centred in white. When selected, a ring in the same colour surrounds the circle.
 */
public class MXNoteCircleButton extends Button {

	Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int _buttonColor = Color.GRAY;

	public MXNoteCircleButton(Context context) {
		super(context);
		setBackground(null);
		setPadding(0, 0, 0, 0);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(20);
	}

	public void setButtonColor(int color) {
		_buttonColor = color;
		invalidate();
	}

	/** Sets the Button's own text, so setText("") clears the same label. */
	public void setButtonText(String text) {
		setText(text);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		float ring = radius / 10f;

		_paint.setColor(_buttonColor);
		if (isSelected()) {
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeWidth(ring);
			canvas.drawCircle(cx, cy, radius - ring / 2, _paint);
		}
		_paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, radius - ring * 2, _paint);

		super.onDraw(canvas);
	}
}
