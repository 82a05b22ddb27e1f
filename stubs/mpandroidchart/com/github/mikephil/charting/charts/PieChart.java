// Small stand-in written for this project for the charting library API that MXPieChartActivity calls.
package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Slices sized by value share, clockwise from the rotation angle (0 = 3 o'clock). Phase X
 * animates the sweep, phase Y the radius. Radii of hole and transparent circle are percent.
 */
public class PieChart extends View {

	private PieData _data;
	private Legend _legend = new Legend();
	private OnChartValueSelectedListener _listener;
	private String _description = "";
	private boolean _usePercentValues;
	private boolean _drawHole = true;
	private boolean _drawCenterText = true;
	private boolean _drawSliceText = true;
	private boolean _rotationEnabled = true;
	private boolean _highlightPerTap = true;
	private int _holeColor = Color.WHITE;
	private float _holeRadius = 50;
	private float _transparentCircleRadius = 55;
	private float _rotationAngle;
	private float _offLeft, _offTop, _offRight, _offBottom;
	private float _phaseX = 1, _phaseY = 1;
	private int _highlighted = -1;
	private float _touchAngle;
	private boolean _rotated;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(PieData data) {
		_data = data;
	}

	public void setUsePercentValues(boolean enabled) {
		_usePercentValues = enabled;
	}

	public boolean isUsePercentValuesEnabled() {
		return _usePercentValues;
	}

	public void setDescription(String description) {
		_description = description;
	}

	/** Space around the pie, in dp. */
	public void setExtraOffsets(float left, float top, float right, float bottom) {
		_offLeft = left;
		_offTop = top;
		_offRight = right;
		_offBottom = bottom;
	}

	// This stand-in has no fling after a rotation drag, so there is nothing to slow down.
	public void setDragDecelerationFrictionCoef(float coef) {
	}

	public void setDrawHoleEnabled(boolean enabled) {
		_drawHole = enabled;
	}

	public boolean isDrawHoleEnabled() {
		return _drawHole;
	}

	public void setHoleColor(int color) {
		_holeColor = color;
	}

	public void setHoleRadius(float percent) {
		_holeRadius = percent;
	}

	public void setTransparentCircleRadius(float percent) {
		_transparentCircleRadius = percent;
	}

	// No center text is ever set, so the flag only records the choice.
	public void setDrawCenterText(boolean enabled) {
		_drawCenterText = enabled;
	}

	public boolean isDrawCenterTextEnabled() {
		return _drawCenterText;
	}

	public void setRotationAngle(float angle) {
		// The angle is stored as given, so getRotationAngle can return values outside 0 to 360.
		// The library normalizes it into that range.
		_rotationAngle = angle;
	}

	public float getRotationAngle() {
		return _rotationAngle;
	}

	public void setRotationEnabled(boolean enabled) {
		_rotationEnabled = enabled;
	}

	public void setHighlightPerTapEnabled(boolean enabled) {
		_highlightPerTap = enabled;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		_listener = listener;
	}

	public void setDrawSliceText(boolean enabled) {
		_drawSliceText = enabled;
	}

	public Legend getLegend() {
		return _legend;
	}

	public void highlightValues(Highlight[] highlights) {
		// Only the first highlight's x index is kept here, whereas the library's PieChart keeps
		// and draws every highlight in the array.
		_highlighted = highlights == null || highlights.length == 0 ? -1 : highlights[0].getXIndex();
		invalidate();
	}

	public void animateX(int durationMillis) {
		animatePhase(true, durationMillis, null);
	}

	public void animateY(int durationMillis) {
		animatePhase(false, durationMillis, null);
	}

	public void animateY(int durationMillis, Easing.EasingOption easing) {
		animatePhase(false, durationMillis, easing);
	}

	public void animateXY(int durationMillisX, int durationMillisY) {
		animatePhase(true, durationMillisX, null);
		animatePhase(false, durationMillisY, null);
	}

	public void spin(int durationMillis, float fromAngle, float toAngle, Easing.EasingOption easing) {
		ValueAnimator animator = ValueAnimator.ofFloat(fromAngle, toAngle);
		animator.setDuration(durationMillis);
		animator.setInterpolator(easing);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				_rotationAngle = (Float) a.getAnimatedValue() % 360;
				invalidate();
			}
		});
		animator.start();
	}

	private void animatePhase(final boolean x, int durationMillis, TimeInterpolator easing) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		if (easing != null) {
			animator.setInterpolator(easing);
		}
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				if (x) {
					_phaseX = (Float) a.getAnimatedValue();
				} else {
					_phaseY = (Float) a.getAnimatedValue();
				}
				invalidate();
			}
		});
		animator.start();
	}

	/** Writes the chart as title.png into pathOnSD under the app's external files folder. */
	public boolean saveToPath(String title, String pathOnSD) {
		if (getWidth() == 0 || getHeight() == 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		// The library writes under the external storage root followed by pathOnSD. This stub
		// writes under the app's own external files folder instead.
		File dir = new File(getContext().getExternalFilesDir(null), pathOnSD);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, title + ".png"))) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		} finally {
			bitmap.recycle();
		}
	}

	private float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	private RectF pieBounds() {
		float left = getPaddingLeft() + dp(_offLeft);
		float top = getPaddingTop() + dp(_offTop);
		float right = getWidth() - getPaddingRight() - dp(_offRight);
		float bottom = getHeight() - getPaddingBottom() - dp(_offBottom);
		float radius = Math.max(0, Math.min(right - left, bottom - top) / 2 - dp(_data.getDataSet().getSelectionShift())) * _phaseY;
		float cx = (left + right) / 2;
		float cy = (top + bottom) / 2;
		return new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
	}

	private float total() {
		float total = 0;
		for (Entry e : _data.getDataSet().getYVals()) {
			total += e.getVal();
		}
		return total;
	}

	private float sweep(int index, float total) {
		return 360f * _data.getDataSet().getYVals().get(index).getVal() / total * _phaseX;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_data == null || total() <= 0) {
			return;
		}
		PieDataSet set = _data.getDataSet();
		List<Entry> entries = set.getYVals();
		float total = total();
		RectF oval = pieBounds();
		float cx = oval.centerX();
		float cy = oval.centerY();
		float radius = oval.width() / 2;
		float hole = _drawHole ? radius * _holeRadius / 100 : 0;
		float angle = _rotationAngle;
		_paint.setTextAlign(Paint.Align.CENTER);
		_paint.setTextSize(dp(12));
		for (int i = 0; i < entries.size(); i++) {
			float sweep = sweep(i, total);
			float gap = Math.min(set.getSliceSpace(), sweep) / 2;
			float drawn = Math.min(sweep - 2 * gap, 359.9f);
			if (drawn > 0) {
				double mid = Math.toRadians(angle + sweep / 2);
				float shift = i == _highlighted ? dp(set.getSelectionShift()) : 0;
				float dx = (float) Math.cos(mid) * shift;
				float dy = (float) Math.sin(mid) * shift;
				Path path = new Path();
				path.arcTo(new RectF(oval.left + dx, oval.top + dy, oval.right + dx, oval.bottom + dy), angle + gap, drawn);
				if (hole > 0) {
					path.arcTo(new RectF(cx - hole + dx, cy - hole + dy, cx + hole + dx, cy + hole + dy), angle + gap + drawn, -drawn);
				} else {
					path.lineTo(cx + dx, cy + dy);
				}
				path.close();
				_paint.setColor(set.getColor(i));
				canvas.drawPath(path, _paint);
				String text = (_drawSliceText ? _data.getXVals().get(i) + " " : "") + (_data.isDrawValuesEnabled()
						? (_usePercentValues ? String.format(Locale.US, "%.1f %%", 100 * entries.get(i).getVal() / total)
								: String.valueOf(entries.get(i).getVal())) : "");
				if (!text.trim().isEmpty()) {
					float r = (radius + hole) / 2;
					_paint.setColor(Color.WHITE);
					canvas.drawText(text.trim(), cx + dx + (float) Math.cos(mid) * r, cy + dy + (float) Math.sin(mid) * r, _paint);
				}
			}
			angle += sweep;
		}
		if (hole > 0 && Color.alpha(_holeColor) > 0) {
			_paint.setColor(_holeColor);
			canvas.drawCircle(cx, cy, hole, _paint);
		}
		if (hole > 0 && _transparentCircleRadius > _holeRadius) {
			Path ring = new Path();
			ring.setFillType(Path.FillType.EVEN_ODD);
			ring.addCircle(cx, cy, radius * _transparentCircleRadius / 100, Path.Direction.CW);
			ring.addCircle(cx, cy, hole, Path.Direction.CW);
			_paint.setColor(0x64FFFFFF);
			canvas.drawPath(ring, _paint);
		}
		_paint.setColor(Color.GRAY);
		if (_legend.isEnabled()) {
			_paint.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i < entries.size(); i++) {
				float y = getHeight() - dp(14) * (entries.size() - i);
				_paint.setColor(set.getColor(i));
				canvas.drawRect(dp(4), y, dp(12), y + dp(8), _paint);
				_paint.setColor(Color.GRAY);
				canvas.drawText(_data.getXVals().get(i), dp(16), y + dp(8), _paint);
			}
		}
		if (!_description.isEmpty()) {
			_paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(_description, getWidth() - dp(4), getHeight() - dp(4), _paint);
		}
	}

	private float angleAt(float x, float y) {
		RectF oval = pieBounds();
		return (float) ((Math.toDegrees(Math.atan2(y - oval.centerY(), x - oval.centerX())) + 360) % 360);
	}

	private int sliceAt(float x, float y) {
		RectF oval = pieBounds();
		double distance = Math.hypot(x - oval.centerX(), y - oval.centerY());
		float radius = oval.width() / 2;
		if (distance > radius || (_drawHole && distance < radius * _holeRadius / 100)) {
			return -1;
		}
		float relative = ((angleAt(x, y) - _rotationAngle) % 360 + 360) % 360;
		float total = total();
		float start = 0;
		for (int i = 0; i < _data.getDataSet().getYVals().size(); i++) {
			start += sweep(i, total);
			if (relative < start) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_data == null || total() <= 0) {
			return super.onTouchEvent(event);
		}
		float angle = angleAt(event.getX(), event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_touchAngle = angle;
			_rotated = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float delta = ((angle - _touchAngle) % 360 + 540) % 360 - 180;
			if (_rotationEnabled && (_rotated || Math.abs(delta) > 2)) {
				_rotated = true;
				_rotationAngle = (_rotationAngle + delta + 360) % 360;
				_touchAngle = angle;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!_rotated && _highlightPerTap) {
				int index = sliceAt(event.getX(), event.getY());
				_highlighted = index == _highlighted ? -1 : index;
				if (_listener != null) {
					if (_highlighted < 0) {
						_listener.onNothingSelected();
					} else {
						Entry e = _data.getDataSet().getYVals().get(_highlighted);
						_listener.onValueSelected(e, 0, new Highlight(e.getXIndex()));
					}
				}
				invalidate();
			}
			break;
		}
		return true;
	}
}
