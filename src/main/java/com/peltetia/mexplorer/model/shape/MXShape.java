/*
 * Base geometry for drawn annotations: the points list defines the shape, and update derives
 * startPoint and the bounding rect from it. Hit tests measure touches against that rect, the
 * anchors or the stroke, using a tolerance plus half the stroke width, and any hit sets both
 * selection drawing flags. Moving and resizing build a fresh point list and rerun update, which
 * subclasses override to add their own derived state.
 */
package com.peltetia.mexplorer.model.shape;

import android.content.res.Resources;
import android.graphics.RectF;

import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXEnum.MXAnchorPointPosition;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;

import java.util.ArrayList;

/**
 * Arrow, Pencil, Rectangle and Ellipse, and the base of text, note and blur. All geometry is in
 * original (bitmap) space. Pencil keeps every point; other types keep two: points[0] and
 * points[last] (arrow start and end, or opposite corners), and anchors are named after those.
 * Geometry changes always build new point objects, because undo snapshots share them.
 */
public class MXShape extends MXAnnotation {

	/**
	 * 40 density-independent pixels converted with the system display density: at density 2 this
	 * is 80 px.
	 */
	protected static final float TOUCH_TOLERANCE = 40 * Resources.getSystem().getDisplayMetrics().density;
	/**
	 * Clockwise from the top-left; this order decides which anchor wins a tie in
	 * touchOnAnchorPoint.
	 */
	private static final MXAnchorPointPosition[] RECT_ANCHORS = { MXAnchorPointPosition.TopLeft,
			MXAnchorPointPosition.Top, MXAnchorPointPosition.TopRight, MXAnchorPointPosition.Right,
			MXAnchorPointPosition.BottomRight, MXAnchorPointPosition.Bottom, MXAnchorPointPosition.BottomLeft,
			MXAnchorPointPosition.Left };
	private static final MXAnchorPointPosition[] ARROW_ANCHORS = { MXAnchorPointPosition.Start,
			MXAnchorPointPosition.End };

	public int color;
	public float size;
	public float opacity = 1f;
	/**
	 * Set by select on any hit and never cleared here.
	 */
	public boolean allowDrawAnchorPoints;
	public boolean allowDrawDashLine;
	public RectF rect = new RectF();

	public MXShape(ArrayList<MXPoint> points) {
		// Copying keeps later changes to the caller's list out of the shape.
		this.points = new ArrayList<MXPoint>(points);
		update();
	}

	public void setPoints(ArrayList<MXPoint> points) {
		this.points = new ArrayList<MXPoint>(points);
		update();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public void cleanup() {
	}

	protected void update() {
		if (points.size() > 2 && type != MXAnnotationType.Pencil && type != MXAnnotationType.Invalid) {
			ArrayList<MXPoint> ends = new ArrayList<MXPoint>();
			ends.add(points.get(0));
			ends.add(points.get(points.size() - 1));
			points = ends;
		}
		// Needs at least one point. The rect is the union of all points: (10,50) and (30,20) give
		// left 10, top 20, right 30, bottom 50.
		startPoint = points.get(0);
		rect = new RectF(startPoint.x, startPoint.y, startPoint.x, startPoint.y);
		for (MXPoint p : points) {
			rect.union(p.x, p.y);
		}
	}

	protected MXAnchorPointPosition[] anchors() {
		// Pencil has no anchors, Arrow has its two ends, and every other type, including blurs and
		// text, has the eight box anchors.
		if (type == MXAnnotationType.Pencil) {
			return new MXAnchorPointPosition[0];
		}
		return type == MXAnnotationType.Arrow ? ARROW_ANCHORS : RECT_ANCHORS;
	}

	public ArrayList<MXPoint> getAnchorPoints() {
		ArrayList<MXPoint> list = new ArrayList<MXPoint>();
		for (MXAnchorPointPosition position : anchors()) {
			list.add(anchorPoint(position));
		}
		return list;
	}

	private MXPoint anchorPoint(MXAnchorPointPosition position) {
		// a and b are points[0] and points[last] as drawn, not normalised, so TopLeft sits at
		// points[0] even when that is the lower-right corner.
		MXPoint a = points.get(0);
		MXPoint b = points.get(points.size() - 1);
		float cx = (a.x + b.x) / 2;
		float cy = (a.y + b.y) / 2;
		switch (position) {
		case TopLeft:
		case Start:
			return new MXPoint(a.x, a.y);
		case Top:
			return new MXPoint(cx, a.y);
		case TopRight:
			return new MXPoint(b.x, a.y);
		case Right:
			return new MXPoint(b.x, cy);
		case Bottom:
			return new MXPoint(cx, b.y);
		case BottomLeft:
			return new MXPoint(a.x, b.y);
		case Left:
			return new MXPoint(a.x, cy);
		default:
			return new MXPoint(b.x, b.y);
		}
	}

	/** The closest anchor within the touch tolerance, or Invalid. A hit marks the shape selected. */
	public MXAnchorPointPosition touchOnAnchorPoint(float x, float y) {
		MXAnchorPointPosition result = MXAnchorPointPosition.Invalid;
		float best = TOUCH_TOLERANCE;
		for (MXAnchorPointPosition position : anchors()) {
			MXPoint p = anchorPoint(position);
			float d = (float) Math.hypot(p.x - x, p.y - y);
			// With <=, a later anchor at equal distance replaces an earlier one; beyond the
			// tolerance the result stays Invalid.
			if (d <= best) {
				best = d;
				result = position;
			}
		}
		return select(result != MXAnchorPointPosition.Invalid) ? result : MXAnchorPointPosition.Invalid;
	}

	/** Inside the body (near the stroke for arrows and pencil lines). */
	public boolean touchOnShape(float x, float y) {
		if (type == MXAnnotationType.Arrow || type == MXAnnotationType.Pencil) {
			return select(nearLine(x, y));
		}
		return select(inset(-TOUCH_TOLERANCE).contains(x, y));
	}

	/** Near the outline for rectangles and ellipses, else as touchOnShape. */
	public boolean touchOnShapeEdge(float x, float y) {
		if (type == MXAnnotationType.Rectangle) {
			// A ring between the box grown and the box shrunk by the tolerance: box 0..200, size
			// 10 and tolerance 40 give outer -45..245 and inner 35..165, so x = 20 hits and x =
			// 100 does not.
			return select(inset(-TOUCH_TOLERANCE).contains(x, y) && !inset(TOUCH_TOLERANCE).contains(x, y));
		} else if (type == MXAnnotationType.Ellipse) {
			// When the shrunk box is empty, inOval returns false, so the whole grown oval counts
			// as edge.
			return select(inOval(inset(-TOUCH_TOLERANCE), x, y) && !inOval(inset(TOUCH_TOLERANCE), x, y));
		}
		return touchOnShape(x, y);
	}

	private boolean select(boolean hit) {
		if (hit) {
			allowDrawAnchorPoints = true;
			allowDrawDashLine = true;
		}
		return hit;
	}

	/**
	 * A negative d grows the box and a positive one shrinks it; half the stroke width always
	 * widens it.
	 */
	private RectF inset(float d) {
		float half = size / 2;
		return new RectF(rect.left + d - half, rect.top + d - half, rect.right - d + half, rect.bottom - d + half);
	}

	private static boolean inOval(RectF r, float x, float y) {
		if (r.width() <= 0 || r.height() <= 0) {
			return false;
		}
		float nx = (x - r.centerX()) / (r.width() / 2);
		float ny = (y - r.centerY()) / (r.height() / 2);
		return nx * nx + ny * ny <= 1;
	}

	private boolean nearLine(float x, float y) {
		float limit = TOUCH_TOLERANCE + size / 2;
		MXPoint prev = points.get(0);
		// The first pass compares the first point with itself, a zero-length segment, so a
		// single-point line is tested as a point.
		for (MXPoint p : points) {
			float dx = p.x - prev.x;
			float dy = p.y - prev.y;
			float len = dx * dx + dy * dy;
			// t is the projection onto the segment clamped to 0..1, giving the closest point on
			// the segment rather than on the infinite line.
			float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - prev.x) * dx + (y - prev.y) * dy) / len));
			if (Math.hypot(prev.x + t * dx - x, prev.y + t * dy - y) <= limit) {
				return true;
			}
			prev = p;
		}
		return false;
	}

	public void moveShape(float dx, float dy) {
		ArrayList<MXPoint> moved = new ArrayList<MXPoint>();
		for (MXPoint p : points) {
			moved.add(new MXPoint(p.x + dx, p.y + dy));
		}
		points = moved;
		update();
	}

	/**
	 * Moves only the coordinates the anchor controls and always leaves exactly two points; an
	 * anchor not listed, such as Invalid, changes nothing. TopRight with dx 5 and dy -3 moves b.x
	 * by 5 and a.y by -3.
	 */
	public void resizeShape(MXAnchorPointPosition position, float dx, float dy) {
		MXPoint a = points.get(0);
		MXPoint b = points.get(points.size() - 1);
		float ax = a.x, ay = a.y, bx = b.x, by = b.y;
		switch (position) {
		case TopLeft:
		case Start:
			ax += dx;
			ay += dy;
			break;
		case Top:
			ay += dy;
			break;
		case TopRight:
			bx += dx;
			ay += dy;
			break;
		case Right:
			bx += dx;
			break;
		case BottomRight:
		case End:
			bx += dx;
			by += dy;
			break;
		case Bottom:
			by += dy;
			break;
		case BottomLeft:
			ax += dx;
			by += dy;
			break;
		case Left:
			ax += dx;
			break;
		default:
			return;
		}
		ArrayList<MXPoint> resized = new ArrayList<MXPoint>();
		resized.add(new MXPoint(ax, ay));
		resized.add(new MXPoint(bx, by));
		points = resized;
		update();
	}
}
