package com.peltetia.mexplorer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.util.ArrayList;

public class MXDrawUtils {

	private static final float PATH_POINT_STEP = 5f;
	private static final int COMPARE_WIDTH = 64;
	private static final int COMPARE_COLOR_TOLERANCE = 48;

	public static Bitmap scaleUpBitmapToDoubleSize(Bitmap bitmap, boolean recycleSource) {
		return getExactScaleBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, recycleSource);
	}

	public static Bitmap scaleDownBitmapToHalfSize(Bitmap bitmap, boolean recycleSource) {
		return getExactScaleBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, recycleSource);
	}

	/**
	 * The source is recycled only when a new bitmap was made.
	 */
	public static Bitmap getExactScaleBitmap(Bitmap bitmap, int width, int height, boolean recycleSource) {
		Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (recycleSource && result != bitmap)
			recycleBitmap(bitmap);
		return result;
	}

	/**
	 * The bitmap's size scaled to fit inside the frame, keeping its aspect ratio.
	 */
	public static RectF sizeBitmapFitFrame(Bitmap bitmap, RectF frame) {
		float scale = Math.min(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
		return new RectF(0, 0, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	public static void recycleImageView(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		imageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable)
			recycleBitmap(((BitmapDrawable) drawable).getBitmap());
	}

	/**
	 * Samples every contour of the path at a fixed step, ending each at its last point.
	 */
	public static ArrayList<MXPoint> pointsFromPath(Path path) {
		ArrayList<MXPoint> points = new ArrayList<MXPoint>();
		PathMeasure measure = new PathMeasure(path, false);
		do {
			float length = measure.getLength();
			for (float distance = 0; distance < length; distance += PATH_POINT_STEP)
				addPathPoint(points, measure, distance);
			if (length > 0)
				addPathPoint(points, measure, length);
		} while (measure.nextContour());
		return points;
	}

	private static void addPathPoint(ArrayList<MXPoint> points, PathMeasure measure, float distance) {
		float[] pos = new float[2];
		measure.getPosTan(distance, pos, null);
		points.add(new MXPoint((int) pos[0], (int) pos[1]));
	}

	/**
	 * Draws the activity's decor view into a new bitmap; null when it has no size or memory runs
	 * out.
	 */
	public static Bitmap takeBitmapFromActivity(Activity activity) {
		View view = activity.getWindow().getDecorView();
		if (view.getWidth() == 0 || view.getHeight() == 0)
			return null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			return bitmap;
		} catch (OutOfMemoryError e) {
			MXLog.Log(LogType.General, "takeBitmapFromActivity: " + e.toString());
			return null;
		}
	}

	/**
	 * True when both show the same picture. A live screenshot is compared with a saved screenshot
	 * file, which may be smaller and lossy, so both are reduced to a small common size and at most
	 * 1% of the pixels may differ beyond a colour tolerance.
	 */
	public static boolean compareBitmap(Bitmap bitmap1, Bitmap bitmap2) {
		int width = COMPARE_WIDTH;
		int height = width * bitmap1.getHeight() / bitmap1.getWidth();
		if (Math.abs(height - width * bitmap2.getHeight() / bitmap2.getWidth()) > 1)
			return false;
		// The larger (a live shot) is first reduced to the other's size, as screenshots are saved.
		Bitmap same1 = bitmap1.getWidth() > bitmap2.getWidth() ? getExactScaleBitmap(bitmap1, bitmap2.getWidth(), bitmap2.getHeight(), false) : bitmap1;
		Bitmap same2 = bitmap2.getWidth() > bitmap1.getWidth() ? getExactScaleBitmap(bitmap2, bitmap1.getWidth(), bitmap1.getHeight(), false) : bitmap2;
		int[] pixels1 = smallPixels(same1, width, height);
		int[] pixels2 = smallPixels(same2, width, height);
		if (same1 != bitmap1)
			same1.recycle();
		if (same2 != bitmap2)
			same2.recycle();
		int differing = 0;
		for (int i = 0; i < pixels1.length; i++) {
			int p1 = pixels1[i], p2 = pixels2[i];
			if (Math.abs(Color.red(p1) - Color.red(p2)) + Math.abs(Color.green(p1) - Color.green(p2))
					+ Math.abs(Color.blue(p1) - Color.blue(p2)) > COMPARE_COLOR_TOLERANCE)
				differing++;
		}
		return differing * 100 <= pixels1.length;
	}

	private static int[] smallPixels(Bitmap bitmap, int width, int height) {
		Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		if (small != bitmap)
			small.recycle();
		return pixels;
	}
}
