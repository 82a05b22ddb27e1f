package com.peltetia.mexplorer.editor.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.peltetia.mexplorer.manager.MXConfigs;

/**
 * Makes the pixels of blur regions from the main (original space) bitmap: the region is
 * pixelated, then covered with black at the blur's opacity.
 */
public class MXBlurManager {

	private Bitmap _mainBitmap;
	private float _defaultOpacity;
	private int _blockSize;

	public MXBlurManager(Context context) {
		_blockSize = Math.max(4, (int) (8 * context.getResources().getDisplayMetrics().density));
		_defaultOpacity = MXConfigs.sharedInstance().getBlurOpacity();
	}

	/**
	 * Drops the main bitmap, which belongs to the caller's cache and is not recycled here.
	 */
	public void cleanData() {
		_mainBitmap = null;
	}

	public void setMainBitmap(Bitmap bitmap) {
		_mainBitmap = bitmap;
	}

	public void setDefaultOpacity(float opacity) {
		_defaultOpacity = opacity;
	}

	/**
	 * Returns a bitmap the size of rect, or null without a main bitmap or for an empty rect. An
	 * opacity of 0 or less means the default opacity.
	 */
	public Bitmap createBlurBitmap(RectF rect, float opacity) {
		if (_mainBitmap == null || _mainBitmap.isRecycled() || rect.width() < 1 || rect.height() < 1) {
			return null;
		}

		int width = Math.round(rect.width()), height = Math.round(rect.height());
		Bitmap small = Bitmap.createBitmap(Math.max(1, width / _blockSize), Math.max(1, height / _blockSize), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(small);
		canvas.scale(small.getWidth() / rect.width(), small.getHeight() / rect.height());
		canvas.translate(-rect.left, -rect.top);
		canvas.drawBitmap(_mainBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		Bitmap blur = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(blur);
		canvas.drawBitmap(small, null, new Rect(0, 0, width, height), null);
		canvas.drawColor(Color.argb((int) (255 * (opacity > 0 ? opacity : _defaultOpacity)), 0, 0, 0));
		small.recycle();
		return blur;
	}
}
