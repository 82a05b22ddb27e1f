/*
 * Draws one gesture icon for each recorded action from the draw source, with its 1-based step
 * number on top, all centered on the action's start point. onDraw reads the source's global scale
 * factor and uses it to size the text, to convert each start point and to resize each icon.
 * bitmapWithAction picks the icon from the action type, and actionBitmap scales it.
 */
package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXDrawUtils;

import java.util.ArrayList;

public class MXActionView extends MXDrawBaseView {

	/**
	 * Filtering and dithering smooth the icon after it is rescaled to a non-native size.
	 */
	private Paint bitmapPaint;
	private Paint textPaint;
	private float textSize;
	private float textStroke;
	
	public MXActionView(Context context, MXDrawSourceInterface source) {
		super(context, source);
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// The 12 and 2 are density-independent sizes turned into pixels here; onDraw multiplies
		// them by the source scale on every pass. For example, density 2 and scale 1.5 give text
		// of 36 px.
		textSize = 12f * getContext().getResources().getDisplayMetrics().density;
		textStroke = 2f * getContext().getResources().getDisplayMetrics().density;
		
		// These fixed values apply only until the first onDraw with a source set, which replaces
		// them with the scaled ones.
		textPaint.setTextSize(20);
		textPaint.setStrokeWidth(2);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (_source != null) {
			textPaint.setTextSize(textSize * _source.getGlobalScaleFactor());
			textPaint.setStrokeWidth(textStroke * _source.getGlobalScaleFactor());
		
			ArrayList<MXAnnotation> actions = _source.getActions();
			if (actions != null && actions.size() > 0) {
				for (int i=0; i<actions.size(); i++) {
					// The list holds MXAnnotation, so each entry is cast to MXAction; any other
					// subtype here would throw ClassCastException.
					MXAction actionItem = (MXAction)actions.get(i);
					MXPoint startPoint = actionItem.startPoint.convertToDrawPoint(_source.getGlobalScaleFactor());
					Bitmap bitmap = actionBitmap(actionItem, _source.getGlobalScaleFactor());
					// Half the bitmap size is subtracted so the icon is centered: a 72 px icon at
					// (100,100) is drawn from (64,64).
					canvas.drawBitmap(bitmap, startPoint.x - bitmap.getWidth()/2, startPoint.y - bitmap.getHeight()/2, bitmapPaint);
					
					// center the step number vertically on the action point
					String number = String.valueOf(i + 1);
					float xPos = startPoint.x;
					// Ascent is negative, so with ascent -15 and descent 5 the baseline moves to
					// y+5, which puts the middle of the glyphs on the point.
					float yPos = startPoint.y - (textPaint.descent() + textPaint.ascent()) / 2; 
					canvas.drawText(number, xPos, yPos, textPaint);
				}
			}
		}
		
		// Called after the icons and numbers, so anything the base view draws lands on top of
		// them.
		super.onDraw(canvas);
	}
	
	private Bitmap actionBitmap(MXAction action, float scale) {
		Bitmap target = bitmapWithAction(action);
		// The new size is truncated to whole pixels: a 48 px icon at scale 1.5 becomes 72 px, and
		// at 0.3 it becomes 14 px.
		return MXDrawUtils.getExactScaleBitmap(target, (int)(target.getWidth() * scale), (int)(target.getHeight() * scale), true);
	}

	/**
	 * A fresh bitmap is decoded on every call, so each action on each draw pass gets its own copy.
	 */
	private Bitmap bitmapWithAction(MXAction actionItem) {
		Bitmap b;
		switch (actionItem.type) {
		case DoubleTap:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_double_tap);
			break;
		case LongPress:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_hold);
			break;
		case PanLeft:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_pan_left);
			break;
		case PanRight:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_pan_right);
			break;
		case PanUp:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_pan_up);
			break;
		case PanDown:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_pan_down);
			break;
		case PinchIn:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_pinch_in);
			break;
		case PinchOut:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_pinch_out);
			break;
		// Any type not listed above, including a plain tap, gets the tap icon.
		default:
			b = BitmapFactory.decodeResource(getResources(), R.drawable.dark_gesture_tap);
			break;					
		}	
		return b;
	}

}
