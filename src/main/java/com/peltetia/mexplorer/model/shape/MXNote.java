package com.peltetia.mexplorer.model.shape;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum.MXAnchorPointPosition;

import java.util.ArrayList;

/** A note icon centred on startPoint: description is the note text, content the note type id. */
public class MXNote extends MXShape {

	public static final float NOTE_SIZE = 2 * TOUCH_TOLERANCE;

	public MXNote(ArrayList<MXPoint> points) {
		super(points);
	}

	@Override
	protected void update() {
		super.update();
		rect.set(startPoint.x - NOTE_SIZE / 2, startPoint.y - NOTE_SIZE / 2, startPoint.x + NOTE_SIZE / 2,
				startPoint.y + NOTE_SIZE / 2);
	}

	@Override
	protected MXAnchorPointPosition[] anchors() {
		return new MXAnchorPointPosition[0];
	}
}
