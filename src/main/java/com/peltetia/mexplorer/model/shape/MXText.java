package com.peltetia.mexplorer.model.shape;

import android.graphics.Rect;

import com.peltetia.mexplorer.model.MXPoint;

import java.util.ArrayList;

/** A text box: content is the text, color and size the text colour and font size, rect the box. */
public class MXText extends MXShape {

	public boolean visible = true;

	public MXText(ArrayList<MXPoint> points) {
		super(points);
	}

	public void setRect(Rect r) {
		ArrayList<MXPoint> corners = new ArrayList<MXPoint>();
		corners.add(new MXPoint(r.left, r.top));
		corners.add(new MXPoint(r.right, r.bottom));
		setPoints(corners);
	}

	@Override
	protected void update() {
		super.update();
		startPoint = new MXPoint(rect.left, rect.top);
	}
}
