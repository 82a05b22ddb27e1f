package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXUtils;

/**
 * Button that draws a grid preview over its normal content: for Square, a 4x4 grid of lines in
 * the grid colour, clipped to a circle inset 14dp on each side. NoGrid draws nothing.
 */
public class MXCircleGridButton extends Button {

	int _gridColor;
	MXEnum.MXGridType _gridType = MXEnum.MXGridType.Square;

	Paint _paint = new Paint();
	RectF _rect = new RectF();
	Path _clipPath = new Path();

	public MXCircleGridButton(Context context) {
		super(context);
		init();
	}

	public MXCircleGridButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MXCircleGridButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** -------------------------Private Methods--------------------- */

	void init() {
		_paint.setAntiAlias(true);
		_paint.setStrokeWidth(MXUtils.convertDpToPixel(getContext(), 1));
		setGridColor(getContext().getResources().getColor(R.color.mx_draw_red));
	}

	/** ---------------End-of Private Methods--------------------- */

	/** -------------------------Accessors--------------------- */

	public int getGridColor() {
		return _gridColor;
	}

	public void setGridColor(int gridColor) {
		_gridColor = gridColor;
		_paint.setColor(_gridColor);
		invalidate();
	}

	public MXEnum.MXGridType getGridType() {
		return _gridType;
	}

	public void setGridType(MXEnum.MXGridType gridType) {
		_gridType = gridType;
		invalidate();
	}

	/** ----------------End-of Accessors--------------------- */

	/** -------------------------Override Methods--------------------- */

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A square centred in the view, its side the smaller dimension minus the insets.
		float half = Math.min(w, h) / 2f - MXUtils.convertDpToPixel(getContext(), 14);
		_rect.set(w / 2f - half, h / 2f - half, w / 2f + half, h / 2f + half);
		_clipPath.reset();
		_clipPath.addOval(_rect, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (_gridType == MXEnum.MXGridType.Square) {
			canvas.save();
			canvas.clipPath(_clipPath);
			for (int i = 1; i < 4; i++) {
				float x = _rect.left + _rect.width() * i / 4;
				float y = _rect.top + _rect.height() * i / 4;
				canvas.drawLine(x, _rect.top, x, _rect.bottom, _paint);
				canvas.drawLine(_rect.left, y, _rect.right, y, _paint);
			}
			canvas.restore();
		}
	}

	/** ---------------End-of Override Methods--------------------- */
}
