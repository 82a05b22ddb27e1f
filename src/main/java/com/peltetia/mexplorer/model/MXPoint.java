/*
 * A screen point in floats, with scaling between original and drawn coordinates and a swipe
 * direction from two points.
 */
package com.peltetia.mexplorer.model;

public class MXPoint {

	public static final String DIRECTION_LEFT = "left";
	public static final String DIRECTION_RIGHT = "right";
	public static final String DIRECTION_UP = "up";
	public static final String DIRECTION_DOWN = "down";

	public float x;
	public float y;

	public MXPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Divides by scale; scale 2 turns (100, 50) into (50, 25). A scale of zero gives infinite or
	 * NaN values.
	 */
	public MXPoint convertToOriginalPoint(float scale) {
		return new MXPoint(x / scale, y / scale);
	}

	public MXPoint convertToDrawPoint(float scale) {
		return new MXPoint(x * scale, y * scale);
	}

	// The larger move picks the axis; screen y grows downward.
	public static String getActionDirectionFrom2Point(MXPoint start, MXPoint end) {
		float dx = end.x - start.x;
		float dy = end.y - start.y;
		// Equal moves count as horizontal, and so does no move at all: (0,0) to (0,0) gives right.
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx < 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
		}
		return dy < 0 ? DIRECTION_UP : DIRECTION_DOWN;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
