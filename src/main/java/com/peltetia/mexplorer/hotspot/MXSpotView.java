/*
 * Draws a hotspot marker with a dark drawable background and a centred one-line clock label.
 * updateTime writes elapsed seconds as hh:mm:ss, and updateSpotState shows, hides and recolours
 * the label from the shared static MXHotspot.status. The nested text view shrinks its font until
 * the text fits without an ellipsis. The constructor formats zero and hides the label, so it stays
 * invisible until a recording or stopping status is applied.
 */
package com.peltetia.mexplorer.hotspot;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;

import java.text.DecimalFormat;

public class MXSpotView extends RelativeLayout{
	
	TextView _clockText;
	
	public MXSpotView(Context context) {
		super(context);
		
		setBackgroundResource(R.drawable.dark_hotspot);
		
		_clockText = new MXSingleLineTextView(getContext());
		_clockText.setTextColor(Color.RED);
		_clockText.setTextSize(16);
		_clockText.setGravity(Gravity.CENTER);
		
		// The label is MXHotspot.BUTTON_SIZE minus 10 pixels wide, which is the width the
		// shrinking text view must fit the time into.
		LayoutParams timeParams = new LayoutParams(MXHotspot.BUTTON_SIZE-10, LayoutParams.WRAP_CONTENT);
		timeParams.addRule(CENTER_IN_PARENT);
		addView(_clockText,timeParams );

		updateTime(0);
		
		_clockText.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * For 3725 seconds, hour is 1, min is (3725-3600)/60 = 2 and sec is 5, giving "01:02:05". The
	 * "00" pattern only sets a minimum, so hours past 99 print with more digits.
	 */
	public void updateTime(int seconds){
		int hour = seconds/3600;
        int min = (seconds - hour*3600)/60;
        int sec = seconds - hour*3600 - min*60;
        DecimalFormat decimalFormat = new DecimalFormat("00");
        
        String timeNow = decimalFormat.format(hour)+":"+decimalFormat.format(min)+":"+decimalFormat.format(sec);
        
        _clockText.setText(timeNow);
	}
	
	public void updateSpotState(){
		// Recording and RecordingAudio show the label in red and Stopping shows it in gray. Any
		// other status hides it.
		switch (MXHotspot.status) {
		case Recording:
			_clockText.setTextColor(Color.RED);
			_clockText.setVisibility(View.VISIBLE);
			break;
		case Stopping:
			_clockText.setTextColor(Color.GRAY);
			_clockText.setVisibility(View.VISIBLE);
			break;
		case RecordingAudio:
			_clockText.setTextColor(Color.RED);
			_clockText.setVisibility(View.VISIBLE);
			break;
		default:
			_clockText.setTextColor(Color.GRAY);
			_clockText.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
    public static class MXSingleLineTextView extends TextView {

        public MXSingleLineTextView(Context context, AttributeSet attrs, int defStyle) {

            super(context, attrs, defStyle);
            setSingleLine();

            setEllipsize(TextUtils.TruncateAt.END);
        }

        public MXSingleLineTextView(Context context, AttributeSet attrs) {

            super(context, attrs);
            setSingleLine();

            setEllipsize(TextUtils.TruncateAt.END);

        }

        public MXSingleLineTextView(Context context) {

            super(context);
            setSingleLine();
            setEllipsize(TextUtils.TruncateAt.END);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Shrink the text one pixel at a time while the line is still ellipsized
            Layout layout = getLayout();
            if (null != layout) {
                int lineCount = layout.getLineCount();
                if (lineCount > 0) {
                    int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                    if (ellipsisCount > 0) {
                        float textSize = getTextSize();
                        // The pixel unit keeps the value read from getTextSize from being rescaled
                        // as sp. The following measure call re-enters onMeasure, so the shrinking
                        // recurses until the last line is no longer ellipsized.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
                        measure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        }
    }
}
