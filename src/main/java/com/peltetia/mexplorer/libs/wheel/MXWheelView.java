/*
 * Draws a vertical list of text items around a centre band and moves it by touch. Drags and flings
 * go through the GestureDetector and Scroller into doScroll. doScroll shifts the pixel offset and
 * turns whole rows into current-item changes, which are reported to the changing listeners. A
 * per-frame runnable drives the Scroller. When the scroller stops and no finger is down, settle
 * scrolls to the nearest row and then reports the finish to the scrolling listeners. An adapter
 * must be set before touches, drawing or setCurrentItem, since all of them read it.
 */
package com.peltetia.mexplorer.libs.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.libs.wheel.adapters.MXAbstractWheelTextAdapter;

import java.util.ArrayList;

/**
 * Vertical picker wheel showing VISIBLE_ITEMS items with the current one in the centre band.
 * Dragging and flinging move it; when the motion ends it settles on the nearest item.
 */
public class MXWheelView extends View {

	static final int VISIBLE_ITEMS = 5;
	static final int SETTLE_DURATION = 300;

	MXAbstractWheelTextAdapter _adapter;
	int _currentItem = 0;
	/** Pixels the items are moved from their rest position, positive downwards. */
	int _scrollingOffset = 0;
	int _itemHeight;
	int _lastScrollY;
	/** The fraction of a pixel that drag steps have not moved the items yet. */
	float _dragRest;
	boolean _touching = false;
	boolean _isScrollingPerformed = false;

	Drawable _background;
	Drawable _selected;
	GradientDrawable _topShadow, _bottomShadow;
	Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Scroller _scroller;
	GestureDetector _gestureDetector;

	ArrayList<MXOnWheelChangedListener> _changingListeners = new ArrayList<MXOnWheelChangedListener>();
	ArrayList<MXOnWheelScrollListener> _scrollingListeners = new ArrayList<MXOnWheelScrollListener>();

	public MXWheelView(Context context) {
		super(context);
		init();
	}

	public MXWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MXWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** -------------------------Private Methods--------------------- */

	void init() {
		_background = getResources().getDrawable(R.drawable.mx_wheel_background);
		_selected = getResources().getDrawable(R.drawable.mx_wheel_selected);
		// 40 dp is only the height before layout; onSizeChanged replaces it with the view height
		// divided by VISIBLE_ITEMS.
		_itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
		_textPaint.setTextAlign(Paint.Align.CENTER);
		setShadowColor(0xFF111111, 0x00AAAAAA, 0x00AAAAAA);

		_scroller = new Scroller(getContext());
		_gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling or settle at once and drops the carried fraction of the
				// previous drag.
				_scroller.forceFinished(true);
				_dragRest = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the old y minus the new y, so it is negated to get downward motion.
				// The fraction is carried: -2.6 twice moves 2 and then 3 pixels, leaving 0.2.
				float distance = _dragRest - distanceY;
				_dragRest = distance - (int) distance;
				doScroll((int) distance);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				// The fling starts at y 0, so the last y is reset to match. The bounds are
				// unlimited, so only doScroll stops the fling at the ends.
				_lastScrollY = 0;
				_scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				animateScroll();
				return true;
			}
		});
	}

	void startScrolling() {
		// Listeners hear once per gesture; settle clears the flag when the wheel rests.
		if (!_isScrollingPerformed) {
			_isScrollingPerformed = true;
			for (MXOnWheelScrollListener listener : _scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Moves the items by delta pixels; each whole item passed changes the current item. The wheel
	 * stops at the first and last items.
	 */
	void doScroll(int delta) {
		_scrollingOffset += delta;
		// Division truncates toward zero. With 100 px rows, current item 5 and an offset of 250:
		// count 2, pos 3, and 50 px are left over.
		int count = _scrollingOffset / _itemHeight;
		int pos = _currentItem - count;
		int last = _adapter.getItemsCount() - 1;
		// Clamps at the ends. With current 1 and an offset of 250: pos -1 becomes 0, count becomes
		// 1, the rest of 150 px is pushed past the first item, so the offset is held at 100 and
		// the fling stops.
		if (pos <= 0 || pos >= last) {
			pos = Math.max(0, Math.min(pos, last));
			count = _currentItem - pos;
			int rest = _scrollingOffset - count * _itemHeight;
			if ((pos == 0 && rest > 0) || (pos == last && rest < 0)) {
				_scrollingOffset = count * _itemHeight;
				_scroller.forceFinished(true);
			}
		}
		// Computed before setCurrentItem, which zeroes the offset, and then written back.
		int offset = _scrollingOffset - count * _itemHeight;
		setCurrentItem(pos);
		_scrollingOffset = offset;
		invalidate();
	}

	/** Steps the scroller once a frame; it runs off the frame callbacks, not off drawing. */
	final Runnable _animation = new Runnable() {
		@Override
		public void run() {
			if (_scroller.computeScrollOffset()) {
				int y = _scroller.getCurrY();
				int delta = y - _lastScrollY;
				_lastScrollY = y;
				if (delta != 0) {
					doScroll(delta);
				}
				// Keeps running while the scroller moves. A finger still down at the end leaves
				// settling to the touch-up.
				postOnAnimation(this);
			} else if (_isScrollingPerformed && !_touching) {
				settle();
			}
		}
	};

	void animateScroll() {
		// Removes any queued step first, so two chains never step the scroller twice a frame.
		removeCallbacks(_animation);
		postOnAnimation(_animation);
	}

	/** Scrolls to the nearest item, or reports the end of scrolling when already there. */
	void settle() {
		if (_scrollingOffset != 0) {
			int distance = -_scrollingOffset;
			// Rounds to the nearer row. With 100 px rows an offset of 30 scrolls back 30, while 70
			// scrolls on 30 to 100, which doScroll turns into the next item.
			if (Math.abs(_scrollingOffset) > _itemHeight / 2) {
				distance += _scrollingOffset > 0 ? _itemHeight : -_itemHeight;
			}
			_lastScrollY = 0;
			_scroller.startScroll(0, 0, 0, distance, SETTLE_DURATION);
			animateScroll();
		} else {
			_isScrollingPerformed = false;
			for (MXOnWheelScrollListener listener : _scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/** ---------------End-of Private Methods--------------------- */

	/** -------------------------Public Methods--------------------- */

	public void setShadowColor(int start, int middle, int end) {
		int[] colors = new int[] { start, middle, end };
		// The same colours in opposite directions, so both shadows fade from the edge toward the
		// centre band.
		_topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		_bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		invalidate();
	}

	public void setViewAdapter(MXAbstractWheelTextAdapter adapter) {
		_adapter = adapter;
		invalidate();
	}

	public void addChangingListener(MXOnWheelChangedListener listener) {
		_changingListeners.add(listener);
	}

	public void addScrollingListener(MXOnWheelScrollListener listener) {
		_scrollingListeners.add(listener);
	}

	/** Indexes outside the adapter's items are ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= _adapter.getItemsCount() || index == _currentItem) {
			return;
		}
		int old = _currentItem;
		_currentItem = index;
		// Any partial scroll is dropped; doScroll restores the leftover itself afterwards.
		_scrollingOffset = 0;
		for (MXOnWheelChangedListener listener : _changingListeners) {
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	/** ---------------End-of Public Methods--------------------- */

	/** -------------------------Override Methods--------------------- */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for room for VISIBLE_ITEMS rows at the current row height.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(_itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With a height of 500, rows become 100 px, so five rows fill the view exactly.
		_itemHeight = h / VISIBLE_ITEMS;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An empty adapter consumes touches without moving anything.
		if (_adapter.getItemsCount() == 0) {
			return true;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			_touching = true;
			// Keeps scrolling parents from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			_touching = false;
			// Queued before the detector sees the up. A fling then replaces it; otherwise the
			// finished scroller makes it settle.
			animateScroll();
		}
		_gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int center = h / 2;
		_background.setBounds(0, 0, w, h);
		_background.draw(canvas);
		_selected.setBounds(0, center - _itemHeight / 2, w, center + _itemHeight / 2);
		_selected.draw(canvas);

		// Text baseline that centres the glyphs vertically on a row's middle.
		float baseline = -(_textPaint.ascent() + _textPaint.descent()) / 2;
		// One extra row on each side, so rows partly scrolled in at the edges are drawn too.
		// Indexes outside the items give null and are skipped.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = _currentItem - half; i <= _currentItem + half; i++) {
			CharSequence text = _adapter.getItem(i);
			if (text != null) {
				_textPaint.setColor(i == _currentItem ? 0xFF000000 : 0xFF777777);
				float y = center + (i - _currentItem) * _itemHeight + _scrollingOffset;
				canvas.drawText(text, 0, text.length(), w / 2f, y + baseline, _textPaint);
			}
		}

		int shadowHeight = (int) (_itemHeight * 1.5);
		_topShadow.setBounds(0, 0, w, shadowHeight);
		_topShadow.draw(canvas);
		_bottomShadow.setBounds(0, h - shadowHeight, w, h);
		_bottomShadow.draw(canvas);
	}

	/** ---------------End-of Override Methods--------------------- */
}
