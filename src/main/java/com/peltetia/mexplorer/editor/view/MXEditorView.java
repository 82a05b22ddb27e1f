/*
 * Renders the editor's canvas for one screenshot, pulling everything from the
 * MXDrawSourceInterface on each onDraw. It draws the screenshot stretched to the view, the blurs
 * (whose pixels come from the source's MXBlurManager), the shapes, the in-progress path, an
 * optional square grid, and finally the MXActionView layer. Rects and points are multiplied by the
 * global scale factor, and line widths and text sizes are scaled too, so zooming enlarges strokes
 * and text along with the image. A single Paint is reconfigured before each step, so every draw
 * sets its style, color and width first.
 */
package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXEnum.MXGridType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws, bottom to top: the screenshot, blurs, shapes with the selection, the stroke being drawn,
 * the grid and the action markers. Model data is in original space and is scaled by the source's
 * global scale factor.
 */
public class MXEditorView extends MXDrawBaseView {

	private Bitmap _bitmap;
	private int _gridColor;
	/**
	 * Only Square draws grid lines.
	 */
	private MXGridType _gridType = MXGridType.NoGrid;
	private Paint _bitmapPaint, _paint;
	private TextPaint _textPaint;
	private float _density;
	private MXActionView _actionView;
	/**
	 * Bounds and opacity each blur's bitmap was built for; a change rebuilds it.
	 */
	private HashMap<MXAnnotation, String> _blurStates = new HashMap<MXAnnotation, String>();

	public MXEditorView(Context context, MXDrawSourceInterface source) {
		super(context, source);
		_density = getResources().getDisplayMetrics().density;
		_bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setStrokeCap(Paint.Cap.ROUND);
		_paint.setStrokeJoin(Paint.Join.ROUND);
		_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// Drawn last in onDraw so markers sit above the grid; it is never added as a child, only
		// asked to draw on this canvas.
		_actionView = new MXActionView(context, source);
	}

	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
		invalidate();
	}

	public void setGridColor(int color) {
		_gridColor = color;
	}

	public void setGridType(MXGridType gridType) {
		_gridType = gridType;
	}

	/**
	 * Drops the references only: the bitmap stays in the activity's cache.
	 */
	public void cleanup() {
		_bitmap = null;
		// Clearing the states makes the next draw rebuild every blur's bitmap whenever a manager
		// is present.
		_blurStates.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float scale = _source.getGlobalScaleFactor();
		if (_bitmap != null && !_bitmap.isRecycled()) {
			// Stretches the bitmap to the whole view; a recycled bitmap is skipped rather than
			// drawn.
			canvas.drawBitmap(_bitmap, null, new RectF(0, 0, getWidth(), getHeight()), _bitmapPaint);
		}

		MXShape selected = _source.selectedShape();
		MXBlurManager manager = _source.getBlurManager();
		for (MXAnnotation annotation : _source.getBlurs()) {
			MXBlur blur = (MXBlur) annotation;
			// For example, the rect [10,20][110,70] with opacity 0.5 gives
			// "[10.0,20.0][110.0,70.0]0.5".
			String state = blur.rect.toShortString() + blur.opacity;
			// Rebuilds when there is no bitmap yet, the manager has changed, or the rect or
			// opacity differs from the last build. Without a manager, any existing bitmap is drawn
			// as it is.
			if (manager != null && (blur.blurBitmap == null || blur.blurManager != manager || !state.equals(_blurStates.get(blur)))) {
				blur.setBlurManager(manager);
				blur.blurBitmap = manager.createBlurBitmap(blur.rect, blur.opacity);
				_blurStates.put(blur, state);
			}
			if (blur.blurBitmap != null) {
				// The bitmap covers the rect in original space and is stretched by the scale, like
				// the screenshot.
				canvas.drawBitmap(blur.blurBitmap, null, scaled(blur.rect, scale), _bitmapPaint);
			}
			if (blur == selected) {
				drawSelection(canvas, blur, scale);
			}
		}

		for (MXAnnotation annotation : _source.getShapes()) {
			MXShape shape = (MXShape) annotation;
			// A text whose visible flag is false is skipped, along with its selection frame.
			if (!(shape instanceof MXText) || ((MXText) shape).visible) {
				drawShape(canvas, shape, scale);
				if (shape == selected) {
					drawSelection(canvas, shape, scale);
				}
			}
		}

		Path path = _source.getDrawingPath();
		if (path != null && !path.isEmpty()) {
			MXConfigs configs = MXConfigs.sharedInstance();
			// Blackout strokes preview in black, and other types use the configured shape color.
			// The width is not scaled here because the canvas scale below scales it.
			int color = _source.currentDrawType() == MXAnnotationType.Blackout ? Color.BLACK : configs.getShapeColor();
			strokePaint(color, configs.getShapeLineWidth());
			// save and restore keep the scale from reaching the grid and the action layer.
			canvas.save();
			canvas.scale(scale, scale);
			canvas.drawPath(path, _paint);
			canvas.restore();
		}

		if (_gridType == MXGridType.Square) {
			strokePaint(_gridColor, 1);
			// Grid spacing is 30 dp in view pixels, for example 90 px at density 3, and does not
			// follow zoom. Lines start one step in, so none fall on the edges.
			float step = 30 * _density;
			for (float x = step; x < getWidth(); x += step) {
				canvas.drawLine(x, 0, x, getHeight(), _paint);
			}
			for (float y = step; y < getHeight(); y += step) {
				canvas.drawLine(0, y, getWidth(), y, _paint);
			}
		}

		_actionView.draw(canvas);
	}

	private void drawShape(Canvas canvas, MXShape shape, float scale) {
		// Stroke width scales with zoom: a shape of size 4 at scale 2 draws 8 px lines.
		strokePaint(shape.color, shape.size * scale);
		RectF rect = scaled(shape.rect, scale);
		ArrayList<MXPoint> points = shape.points;

		switch (shape.type) {
		case Pencil:
			{
				Path path = new Path();
				// Pencil and Arrow assume the shape has at least one point.
				path.moveTo(points.get(0).x * scale, points.get(0).y * scale);
				for (MXPoint point : points) {
					path.lineTo(point.x * scale, point.y * scale);
				}
				canvas.drawPath(path, _paint);
			}
			break;
		case Arrow:
			{
				MXPoint start = points.get(0).convertToDrawPoint(scale);
				MXPoint end = points.get(points.size() - 1).convertToDrawPoint(scale);
				// Angle of the shaft; the two head strokes run back from the tip at ±30° (π/6) to
				// it.
				double angle = Math.atan2(end.y - start.y, end.x - start.x);
				// Head length grows with line width: size 4 at density 2 and scale 1 gives 4 × 3 +
				// 24 = 36 px.
				float head = (shape.size * 3 + 12 * _density) * scale;
				Path path = new Path();
				path.moveTo(start.x, start.y);
				path.lineTo(end.x, end.y);
				path.moveTo(end.x - head * (float) Math.cos(angle - Math.PI / 6), end.y - head * (float) Math.sin(angle - Math.PI / 6));
				path.lineTo(end.x, end.y);
				path.lineTo(end.x - head * (float) Math.cos(angle + Math.PI / 6), end.y - head * (float) Math.sin(angle + Math.PI / 6));
				canvas.drawPath(path, _paint);
			}
			break;
		case Rectangle:
			canvas.drawRect(rect, _paint);
			break;
		case Ellipse:
			canvas.drawOval(rect, _paint);
			break;
		case TextBox:
			// Empty text draws nothing.
			if (!TextUtils.isEmpty(shape.content)) {
				_textPaint.setColor(shape.color);
				_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, shape.size, getResources().getDisplayMetrics()) * scale);
				// Wraps at the shape's scaled width, at least 1 px; the height is not clipped to
				// the rect.
				StaticLayout layout = new StaticLayout(shape.content, _textPaint, Math.max(1, (int) Math.ceil(rect.width())),
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				canvas.save();
				canvas.translate(rect.left, rect.top);
				layout.draw(canvas);
				canvas.restore();
			}
			break;
		case Note:
			{
				// A Note is a filled circle whose radius is a quarter of the rect's width,
				// centered, with a white ring drawn over it.
				float radius = rect.width() / 4;
				_paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(rect.centerX(), rect.centerY(), radius, _paint);
				strokePaint(Color.WHITE, 2 * _density * scale);
				canvas.drawCircle(rect.centerX(), rect.centerY(), radius, _paint);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A dashed frame around the shape and a handle on each anchor point.
	 */
	private void drawSelection(Canvas canvas, MXShape shape, float scale) {
		strokePaint(Color.GRAY, _density);
		// Dash lengths are in dp and do not scale with zoom; the effect is cleared right after so
		// later strokes are solid.
		_paint.setPathEffect(new DashPathEffect(new float[] {6 * _density, 4 * _density}, 0));
		canvas.drawRect(scaled(shape.rect, scale), _paint);
		_paint.setPathEffect(null);

		for (MXPoint anchor : shape.getAnchorPoints()) {
			MXPoint point = anchor.convertToDrawPoint(scale);
			// Each handle is a white disc with a gray outline, with a 6 dp radius at any zoom.
			_paint.setStyle(Paint.Style.FILL);
			_paint.setColor(Color.WHITE);
			canvas.drawCircle(point.x, point.y, 6 * _density, _paint);
			strokePaint(Color.GRAY, _density);
			canvas.drawCircle(point.x, point.y, 6 * _density, _paint);
		}
	}

	/**
	 * Leaves the path effect untouched; any step that sets one clears it itself.
	 */
	private void strokePaint(int color, float width) {
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setColor(color);
		_paint.setStrokeWidth(width);
	}

	private RectF scaled(RectF rect, float scale) {
		return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
	}
}
