/*
 * Shows a delete target: a fixed image plus an overlay that plays a frame animation. The overlay
 * is hidden until startAnimation shows it and starts the animation, and stopAnimation hides and
 * stops it again. The _animation flag keeps repeated calls from restarting or re-stopping the
 * drawable.
 */
package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peltetia.mexplorer.R;

public class MXDeleteView extends RelativeLayout {

	private ImageView deleteAnimation;
	private ImageView deleteImage;
	private AnimationDrawable animationDrawable;
	/**
	 * True while animationDrawable is running; stopAnimation only stops it when this is set.
	 */
	boolean _animation = false;
	
	public MXDeleteView(Context context) {
		super(context);
		
		initialComponent();
	}
	
	public MXDeleteView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		initialComponent();
	}
	
	public MXDeleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialComponent();
	}
	
	void initialComponent() {
		LayoutInflater.from(getContext()).inflate(R.layout.mx_delete_view_layout, this);
		deleteAnimation = (ImageView)findViewById(R.id.img_animation);
		deleteImage = (ImageView)findViewById(R.id.img_delete);
		// The overlay starts hidden, so only the plain delete image shows until startAnimation.
		deleteAnimation.setVisibility(View.INVISIBLE);
	}
	
	public void startAnimation() {
		deleteAnimation.setVisibility(View.VISIBLE);
		if (!_animation) {
			// The image's drawable must be an AnimationDrawable, or this cast throws.
			animationDrawable = (AnimationDrawable)deleteAnimation.getDrawable();
			animationDrawable.start();
			_animation = true;
		}
	}
	
	public void stopAnimation() {
		deleteAnimation.setVisibility(View.INVISIBLE);
		if (_animation) {
			animationDrawable.stop();
			_animation = false;
		}
		
	}
	
	public ImageView getDeleteImage() {
		return deleteImage;
	}
}
