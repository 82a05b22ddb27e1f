package com.peltetia.mexplorer.editor.view;

import android.graphics.Path;

import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.util.MXEnum;

import java.util.ArrayList;

/**
 * Source of the editor's data and receiver of its gestures. Gesture points are in the zoom
 * container's space, absolute points in the editor view's (draw) space.
 */
public interface MXDrawSourceInterface {
	float getGlobalScaleFactor();
	Path getDrawingPath();
	ArrayList<MXPoint> getDrawingPoints();
	ArrayList<MXAnnotation> getBlurs();
	ArrayList<MXAnnotation> getShapes();
	ArrayList<MXAnnotation> getActions();
	MXShape selectedShape();
	int currentShapeIndex();
	void onDrawSourceDrawBegin(MXPoint gestureMotionPoint, MXPoint absoulutePoint);
	void onDrawSourceDrawing(MXPoint gestureMotionPoint, MXPoint absoulutePoint);
	void onDrawSourceDrawEnd(MXPoint gestureMotionPoint, MXPoint absoulutePoint);
	void onDrawSourceSingleTapUp(MXPoint gestureMotionPoint, MXPoint absoulutePoint);
	void onDrawSourceLongPressed(MXPoint gestureMotionPoint, MXPoint absoulutePoint);
	void onDrawSourceEndEditText(MXText text, MXPoint motionPoint);
	MXBlurManager getBlurManager();
	MXEnum.MXAnnotationType currentDrawType();
}
