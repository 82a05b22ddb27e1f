/*
 * Shows the floating hotspot and its pie menu, and turns touches on it into calls on the delegate,
 * which does the window work. A drag on the closed spot moves the window through
 * moveHotspotToFrame and snaps it to a screen side on release. A tap asks the delegate to open or
 * close the hotspot, and the delegate calls adjustHotspot back. adjustHotspot builds the pie with
 * updatePieButton, centres pie and spot on anchorPoint, and animates the pie's scale. It keeps the
 * shared MXHotspot.pieState at Animating until the animation ends; drags and taps read that state
 * to decide what to do.
 */
package com.peltetia.mexplorer.hotspot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonState;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.util.MXEnum.MXTheme;
import com.peltetia.mexplorer.util.MXThemeUtils;

import java.util.ArrayList;

/**
 * The hotspot's window content. Closed, the window is one spot in size and the spot fills it.
 * Open, the window covers the screen, the spot sits at anchorPoint and the pie of buttons fans out
 * around it, away from the screen edge. A tap anywhere else closes the pie.
 */
public class MXHotspotView extends RelativeLayout {

	/**
	 * Window and menu work the view hands off: moving and resizing the window, opening and
	 * closing, the button lists for each pie size, and button clicks.
	 */
	public interface MXHotspotViewDelegate {
		void moveHotspotToFrame(Rect toRect, boolean animation);

		void adjustWindowSize(boolean expand);

		void openHotpot(boolean animation);

		void closeHotspot(boolean animation);

		ArrayList<MXHotspotButton> getSmallPieButtons();

		ArrayList<MXHotspotButton> getLargePieButtons();

		void onPieViewButtonClick(MXHotspotButton sender);
	}

	private static final int PIE_ANIMATION_MS = 200;

	/** The spot's centre in window coordinates. */
	public Point anchorPoint = new Point();
	/** The spot's vertical centre as a fraction of the usable screen height. */
	public float heightRatio;

	private MXHotspotViewDelegate _delegate;
	private MXSpotView _spotView;
	private RelativeLayout _pieView;
	private boolean _pieOpen;
	private boolean _largePie;

	private float _downX, _downY;
	private Rect _dragStartRect;
	private boolean _dragging;
	private int _touchSlop;

	/**
	 * The theme is picked from the config only here, so the view keeps that theme until it is
	 * rebuilt.
	 */
	public MXHotspotView(Context context) {
		super(new ContextThemeWrapper(context, MXConfigs.sharedInstance().getTheme() == MXTheme.MXThemeLight ? R.style.MXTheme_Light : R.style.MXTheme_Dark));
		_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		// Added before the spot, so the spot is drawn above the pie and keeps its touches where
		// they overlap.
		_pieView = new RelativeLayout(getContext());
		_pieView.setVisibility(View.GONE);
		addView(_pieView, new LayoutParams(MXHotspot.SMALL_PIE_SIZE, MXHotspot.SMALL_PIE_SIZE));

		_spotView = new MXSpotView(getContext());
		addView(_spotView, new LayoutParams(MXHotspot.SPOT_SIZE, MXHotspot.SPOT_SIZE));
		// Consumes every spot event, so touches on the spot never reach this view's onTouchEvent,
		// which would close the pie.
		_spotView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onSpotTouch(event);
				return true;
			}
		});
	}

	public void setHotspotViewDelegate(MXHotspotViewDelegate delegate) {
		_delegate = delegate;
	}

	public void updateClock(int seconds) {
		_spotView.updateTime(seconds);
	}

	/**
	 * Rebuilds the open pie's buttons from the delegate and refreshes the spot for the current
	 * status.
	 */
	public void updatePieButton() {
		// Buttons come from the delegate on each call, so a status change shows after the next
		// rebuild.
		ArrayList<MXHotspotButton> buttons = _largePie ? _delegate.getLargePieButtons() : _delegate.getSmallPieButtons();
		int pieSize = pieSize();
		// Half of (pie radius + spot radius), so buttons sit midway between the spot's edge and
		// the pie's edge.
		int radius = (pieSize + MXHotspot.SPOT_SIZE) / 4;
		// Spot at the right edge: the buttons fan out to the left.
		int side = MXHotspot.direction == MXHotspot.HotspotDirection.Right ? -1 : 1;
		boolean light = MXConfigs.sharedInstance().getTheme() == MXTheme.MXThemeLight;
		if (_largePie)
			_pieView.setBackgroundResource(light ? R.drawable.light_mx_shape_large_pie_background : R.drawable.dark_mx_shape_large_pie_background);
		else
			_pieView.setBackgroundResource(light ? R.drawable.light_mx_shape_small_pie_background : R.drawable.dark_mx_shape_small_pie_background);

		_pieView.removeAllViews();
		int count = buttons.size();
		for (int i = 0; i < count; i++) {
			final MXHotspotButton button = buttons.get(i);
			// Evenly from straight up to straight down.
			double angle = Math.toRadians(-90 + (count > 1 ? 180.0 * i / (count - 1) : 90));
			int x = pieSize / 2 + (int) Math.round(side * radius * Math.cos(angle));
			int y = pieSize / 2 + (int) Math.round(radius * Math.sin(angle));

			// The placeholder art carries the button's name.
			TextView view = new TextView(getContext());
			// Cuts the length of that prefix off the enum constant's name, so each constant's name
			// must be at least that long.
			view.setText(button.type.name().substring("MXHotspotButtonType".length()));
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			view.setTextColor(Color.WHITE);
			view.setGravity(Gravity.CENTER);
			if (button.attributeId != 0)
				view.setBackgroundResource(MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), button.attributeId));
			view.setEnabled(button.state != MXHotspotButtonState.MXHotspotButtonStateDisable);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read again at click time, since the captured button can change
					// after the pie is built.
					if (button.state != MXHotspotButtonState.MXHotspotButtonStateDisable)
						_delegate.onPieViewButtonClick(button);
				}
			});
			_pieView.addView(view, frame(x - MXHotspot.BUTTON_SIZE / 2, y - MXHotspot.BUTTON_SIZE / 2, MXHotspot.BUTTON_SIZE));
		}
		_spotView.updateSpotState();
	}

	/**
	 * Opening expects the window already expanded; closing shrinks it back at the end.
	 */
	public void adjustHotspot(final MXHotspot.HotspotPieState state, boolean animation) {
		// Closing an already closed pie does nothing, so the window is not shrunk twice.
		if (state == MXHotspot.HotspotPieState.Close) {
			if (!_pieOpen)
				return;
			_pieOpen = false;
			if (animation) {
				// Animating blocks drags and makes a tap on the spot close rather than open;
				// collapse sets Close at the end.
				MXHotspot.pieState = MXHotspot.HotspotPieState.Animating;
				_pieView.animate().scaleX(0f).scaleY(0f).setDuration(PIE_ANIMATION_MS).withEndAction(new Runnable() {
					@Override
					public void run() {
						collapse();
					}
				});
			} else {
				collapse();
			}
			return;
		}

		_pieOpen = true;
		_largePie = state == MXHotspot.HotspotPieState.OpenLargePie;
		// The buttons are laid out for the new pie size before the pie is sized to it.
		updatePieButton();
		int pieSize = pieSize();
		_pieView.setLayoutParams(frame(anchorPoint.x - pieSize / 2, anchorPoint.y - pieSize / 2, pieSize));
		_spotView.setLayoutParams(frame(anchorPoint.x - MXHotspot.SPOT_SIZE / 2, anchorPoint.y - MXHotspot.SPOT_SIZE / 2, MXHotspot.SPOT_SIZE));
		_pieView.setVisibility(View.VISIBLE);
		if (animation) {
			MXHotspot.pieState = MXHotspot.HotspotPieState.Animating;
			// Scale animates about the view's centre by default, so the pie grows out of the spot.
			_pieView.setScaleX(0f);
			_pieView.setScaleY(0f);
			_pieView.animate().scaleX(1f).scaleY(1f).setDuration(PIE_ANIMATION_MS).withEndAction(new Runnable() {
				@Override
				public void run() {
					MXHotspot.pieState = state;
				}
			});
		} else {
			_pieView.setScaleX(1f);
			_pieView.setScaleY(1f);
			MXHotspot.pieState = state;
		}
	}

	/**
	 * The window is back to one spot in size, so the spot returns to the origin; the window
	 * shrinks only after the pie is hidden.
	 */
	private void collapse() {
		_pieView.setVisibility(View.GONE);
		_spotView.setLayoutParams(frame(0, 0, MXHotspot.SPOT_SIZE));
		MXHotspot.pieState = MXHotspot.HotspotPieState.Close;
		_delegate.adjustWindowSize(false);
	}

	private int pieSize() {
		return _largePie ? MXHotspot.LARGE_PIE_SIZE : MXHotspot.SMALL_PIE_SIZE;
	}

	private static LayoutParams frame(int left, int top, int size) {
		LayoutParams params = new LayoutParams(size, size);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}

	/**
	 * A tap opens or closes the pie. While it is closed, a drag moves the spot and the release
	 * snaps it to the nearer side of the screen.
	 */
	private void onSpotTouch(MotionEvent event) {
		int half = MXHotspot.SPOT_SIZE / 2;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates, because the spot moves with the window during a drag and
				// view coordinates would move with it.
				_downX = event.getRawX();
				_downY = event.getRawY();
				_dragging = false;
				// The spot's frame at touch down; each move offsets this by the total finger
				// movement instead of adding steps.
				_dragStartRect = new Rect(anchorPoint.x - half, anchorPoint.y - half, anchorPoint.x + half, anchorPoint.y + half);
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (event.getRawX() - _downX);
				int dy = (int) (event.getRawY() - _downY);
				// A drag can only start while the pie is closed and not animating, and only past
				// the touch slop, so small jitter still counts as a tap.
				if (!_dragging && !_pieOpen && MXHotspot.pieState == MXHotspot.HotspotPieState.Close
						&& Math.hypot(dx, dy) > _touchSlop)
					_dragging = true;
				if (_dragging) {
					Rect rect = new Rect(_dragStartRect);
					rect.offset(dx, dy);
					_delegate.moveHotspotToFrame(rect, false);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (_dragging) {
					int screenWidth = MXHotspot.sharedInstance().getScreenWidth();
					// Snaps by the centre: with a 1080 px screen, an anchor x of 700 puts the
					// spot's left at 1080 - SPOT_SIZE.
					int left = anchorPoint.x < screenWidth / 2 ? 0 : screenWidth - MXHotspot.SPOT_SIZE;
					_delegate.moveHotspotToFrame(new Rect(left, anchorPoint.y - half, left + MXHotspot.SPOT_SIZE, anchorPoint.y - half + MXHotspot.SPOT_SIZE), true);
				} else if (MXHotspot.pieState == MXHotspot.HotspotPieState.Close) {
					_delegate.openHotpot(true);
				} else {
					_delegate.closeHotspot(true);
				}
				_dragging = false;
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that miss the spot and the buttons land here. Returning true for the down event
		// is what makes the up arrive.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && _pieOpen)
			_delegate.closeHotspot(true);
		return true;
	}
}
