/*
 * Draws a diagonal stroke across a button, from the lower-left to the upper-right corner, inset by
 * 14dp on each side and painted over the normal button rendering. onSizeChanged recomputes the end
 * points whenever the size changes. onDraw uses them with a shared Paint whose width and color the
 * accessors keep in sync.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.util.AttributeSet;
import android.widget.Button;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXUtils;

public class MXCircleLineButton extends Button {

	float _borderSize;
	int _borderColor;

	Paint _paint = new Paint();
	/**
	 * The end points stay at 0 until the first onSizeChanged, so a draw before layout uses a
	 * zero-length line at the origin.
	 */
	int _startX = 0;
	int _startY = 0;
	int _stopX = 0;
	int _stopY = 0;

	public MXCircleLineButton(Context context) {
		super(context);
		init();
	}

	public MXCircleLineButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public MXCircleLineButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/** -------------------------Private Methods--------------------- */

	void init() {
		_paint.setAntiAlias(true);
		_paint.setStrokeJoin(Join.ROUND);
		_paint.setStrokeCap(Cap.ROUND);

		setBorderSize(4);
		setBorderColor(getContext().getResources().getColor(
				R.color.mx_draw_red));
	}

	/** ---------------End-of Private Methods--------------------- */

	
	
	/** -------------------------Accessors--------------------- */

	public float getBorderSize() {
		return _borderSize;
	}

	/**
	 * Paint stroke width is in pixels, so the default of 4 set in init is not scaled by screen
	 * density.
	 */
	public void setBorderSize(float borderSize) {
		_borderSize = borderSize;
		_paint.setStrokeWidth(_borderSize);
	}

	public int getBorderColor() {
		return _borderColor;
	}

	public void setBorderColor(int borderColor) {
		_borderColor = borderColor;
		_paint.setColor(_borderColor);
	}

	/** ----------------End-of Accessors--------------------- */

	
	
	/** -------------------------Override Methods--------------------- */

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final int offsetX = MXUtils.convertDpToPixel(this.getContext(),14);
		final int offsetY = MXUtils.convertDpToPixel(this.getContext(),14);
		_startX = offsetX;
		// Y grows downward, so the start is bottom-left and the stop is top-right; with a 28px
		// offset, a 100x60 view gets a line from (28,32) to (72,28).
		_startY = h - offsetY;
		_stopX = w - offsetX;
		_stopY = offsetY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawLine(_startX, _startY, _stopX, _stopY, _paint);
	}

	/** ---------------End-of Override Methods--------------------- */
	
}
