package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.peltetia.mexplorer.model.MXPoint;

/**
 * Hosts the editor view. Two fingers pan and pinch-zoom it between min and max zoom; one finger
 * is passed to the source as (gesture point, draw-space point).
 */
public class MXZoomContainerView extends FrameLayout {

	private MXDrawSourceInterface _source;
	private float _minZoom = 1, _maxZoom = 1, _zoom = 1, _panX, _panY, _lastFocusX, _lastFocusY;
	private RectF _viewPort = new RectF();
	/**
	 * True from a second finger until all fingers lift; no one-finger callback fires meanwhile.
	 */
	private boolean _multiTouch;
	private ScaleGestureDetector _scaleDetector;
	private GestureDetector _gestureDetector;

	public MXZoomContainerView(Context context, MXDrawSourceInterface source) {
		super(context);
		_source = source;

		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = Math.max(_minZoom, Math.min(_maxZoom, _zoom * detector.getScaleFactor()));
				// Keeps the content under the focus point in place.
				float fx = detector.getFocusX() - _viewPort.left, fy = detector.getFocusY() - _viewPort.top;
				_panX = fx - (fx - _panX) / _zoom * zoom;
				_panY = fy - (fy - _panY) / _zoom * zoom;
				_zoom = zoom;
				applyTransform();
				return true;
			}
		});
		_scaleDetector.setQuickScaleEnabled(false);

		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!_multiTouch) {
					_source.onDrawSourceSingleTapUp(gesturePoint(e), drawPoint(e.getX(), e.getY()));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (!_multiTouch) {
					_source.onDrawSourceLongPressed(gesturePoint(e), drawPoint(e.getX(), e.getY()));
					invalidate();
				}
			}
		});
	}

	public void setMinZoom(float minZoom) {
		_minZoom = minZoom;
	}

	public void setMaxZoom(float maxZoom) {
		_maxZoom = maxZoom;
	}

	/**
	 * The editor view's rect inside this container, margins included. Resets zoom and pan.
	 */
	public void setViewPort(RectF viewPort) {
		_viewPort = new RectF(viewPort);
		_zoom = Math.max(_minZoom, 1);
		_panX = 0;
		_panY = 0;
		applyTransform();
	}

	/**
	 * Maps a point of the editor view (draw space) to this container's (gesture) space.
	 */
	public MXPoint absolutePointFromTouch(float x, float y) {
		return new MXPoint(x * _zoom + _panX + _viewPort.left, y * _zoom + _panY + _viewPort.top);
	}

	private MXPoint drawPoint(float x, float y) {
		return new MXPoint((x - _viewPort.left - _panX) / _zoom, (y - _viewPort.top - _panY) / _zoom);
	}

	private MXPoint gesturePoint(MotionEvent e) {
		return new MXPoint(e.getX(), e.getY());
	}

	/**
	 * Clamps the pan so the zoomed content always covers the viewport, then moves the children.
	 */
	private void applyTransform() {
		float w = _viewPort.width(), h = _viewPort.height();
		_panX = Math.min(0, Math.max(w - w * _zoom, _panX));
		_panY = Math.min(0, Math.max(h - h * _zoom, _panY));

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setPivotX(0);
			child.setPivotY(0);
			child.setScaleX(_zoom);
			child.setScaleY(_zoom);
			child.setTranslationX(_panX);
			child.setTranslationY(_panY);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_POINTER_DOWN && !_multiTouch) {
			// A second finger ends the one-finger gesture where the first finger is.
			_multiTouch = true;
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			_gestureDetector.onTouchEvent(cancel);
			cancel.recycle();
			_source.onDrawSourceDrawEnd(gesturePoint(event), drawPoint(event.getX(), event.getY()));
		} else if (!_multiTouch) {
			_gestureDetector.onTouchEvent(event);
		}

		if (_multiTouch) {
			float fx = _scaleDetector.getFocusX(), fy = _scaleDetector.getFocusY();
			if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1) {
				_panX += fx - _lastFocusX;
				_panY += fy - _lastFocusY;
				applyTransform();
			}
			_lastFocusX = fx;
			_lastFocusY = fy;
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				_multiTouch = false;
			}
		} else {
			MXPoint gesture = gesturePoint(event);
			MXPoint draw = drawPoint(event.getX(), event.getY());
			if (action == MotionEvent.ACTION_DOWN) {
				_source.onDrawSourceDrawBegin(gesture, draw);
			} else if (action == MotionEvent.ACTION_MOVE) {
				_source.onDrawSourceDrawing(gesture, draw);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				_source.onDrawSourceDrawEnd(gesture, draw);
			}
		}

		invalidate();
		return true;
	}

	/**
	 * Also redraws the children: a parent's invalidate alone does not re-run their onDraw.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).invalidate();
		}
	}
}
