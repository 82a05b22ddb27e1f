package com.peltetia.mexplorer.model.shape;

import android.graphics.Bitmap;

import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.model.MXPoint;

import java.util.ArrayList;

/** A blurred area over rect. blurBitmap is dropped whenever it goes stale; the view rebuilds it. */
public class MXBlur extends MXShape {

	public Bitmap blurBitmap;
	public MXBlurManager blurManager;

	public MXBlur(ArrayList<MXPoint> points) {
		super(points);
	}

	public void setBlurManager(MXBlurManager manager) {
		if (blurManager != manager) {
			blurManager = manager;
			blurBitmap = null;
		}
	}

	// Undo and redo write opacity directly and then call setPoints, so this covers them too.
	@Override
	protected void update() {
		super.update();
		blurBitmap = null;
	}

	@Override
	public void cleanup() {
		blurBitmap = null;
	}
}
