/*
 * Full-size overlay that places one EditText over the drawing so the user can type or edit a text
 * shape. showEditText builds the box at the given point, using the shape's color and a font scaled
 * by the source's zoom, and raises the keyboard. finishEditText writes the typed content, and the
 * box size divided by that zoom, into the MXText, then hands it back through
 * onDrawSourceEndEditText. The overlay consumes every touch, so the drawing below gets none while
 * it is present, and _finished makes the hand-back happen at most once per overlay.
 */
package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.shape.MXText;

/**
 * Overlay with an edit box at a point. IME Done or a tap outside the box writes the content and
 * bounds (original space) into the text and reports it to the source.
 */
public class MXAddTextShapeView extends RelativeLayout {

	private MXDrawSourceInterface _source;
	private MXText _text;
	private MXPoint _point;
	private EditText _editText;
	private boolean _finished;

	public MXAddTextShapeView(Context context, MXDrawSourceInterface source) {
		super(context);
		_source = source;
	}

	public void showEditText(MXText text, MXPoint point) {
		_text = text;
		_point = point;
		// Zoom factor from original space to screen; the font size here and the size conversion in
		// finishEditText both use it.
		float scale = _source.getGlobalScaleFactor();

		_editText = new EditText(getContext());
		GradientDrawable border = new GradientDrawable();
		border.setColor(Color.TRANSPARENT);
		// A 1-pixel border in the text's color outlines the box, and the transparent fill lets the
		// drawing show through.
		border.setStroke(1, text.color);
		_editText.setBackground(border);
		// With no padding, the text starts exactly at the margin point and the measured size is
		// the text's own.
		_editText.setPadding(0, 0, 0, 0);
		_editText.setMinWidth((int) (20 * getResources().getDisplayMetrics().density));
		_editText.setTextColor(text.color);
		// For example, 16 sp at a scaled density of 2 and a zoom of 1.5 gives 16 × 2 × 1.5 = 48
		// px, the same size MXEditorView uses to draw the shape at that zoom.
		_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, text.size, getResources().getDisplayMetrics()) * scale);
		_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Wraps long text over several lines while the IME still offers Done.
		_editText.setHorizontallyScrolling(false);
		_editText.setMaxLines(Integer.MAX_VALUE);
		_editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_editText.setText(text.content);
		// Places the cursor at the end of the existing content.
		_editText.setSelection(_editText.getText().length());
		_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					finishEditText();
					return true;
				}
				return false;
			}
		});

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The box is positioned from the point alone; finishEditText keeps the rect's own left and
		// top.
		params.leftMargin = (int) point.x;
		params.topMargin = (int) point.y;
		addView(_editText, params);

		// Focus comes before showSoftInput, which opens the keyboard for the focused view.
		_editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			finishEditText();
		}
		// Returning true consumes every touch, including those that arrive after editing has
		// ended.
		return true;
	}

	/**
	 * Keeps the box's top-left and sets its size, converted to original space.
	 */
	private void finishEditText() {
		// IME Done and an outside tap can both arrive; this guard keeps the text from being
		// reported twice.
		if (_finished) {
			return;
		}
		_finished = true;

		float scale = _source.getGlobalScaleFactor();
		_text.content = _editText.getText().toString();
		// The width gets one extra pixel before scaling. For example, a box 121 px wide and 48 px
		// high at zoom 1.5 gives (121 + 1) / 1.5 ≈ 81.3 by 32 in original space.
		_text.rect = new RectF(_text.rect.left, _text.rect.top, _text.rect.left + (_editText.getWidth() + 1) / scale,
				_text.rect.top + _editText.getHeight() / scale);

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
		// Called after the keyboard is hidden; the source receives the same MXText object, now
		// updated.
		_source.onDrawSourceEndEditText(_text, _point);
	}
}
