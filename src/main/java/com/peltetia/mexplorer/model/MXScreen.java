/*
 * Holds one captured screen of a session: a screenshot file stored at half size under the app's
 * files directory, plus annotations split into actions, shapes, blurs and audios. New annotations
 * get a z-index one above every existing one across all four lists. Changes meant for the server
 * set status to MXScreenStatusUpdate and save the screen through the data manager.
 */
package com.peltetia.mexplorer.model;

import android.graphics.Bitmap;

import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXNote;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXEnum.MXScreenStatus;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class MXScreen {

	public interface MXRecordDelegate {
		void updateRecordState(long totalTimeMilisecs);
		void onStateChanged(MXRecordState oldState, MXRecordState newState);
	}

	public enum MXRecordState {
		MXRecordStateIdle, MXRecordStateRecording
	}

	public String screenId;
	/**
	 * Empty until the screen exists on the server; MXSession.completeSession creates it remotely
	 * when empty, and otherwise sends an update only while status is MXScreenStatusUpdate.
	 */
	public String serverId = "";
	public String sessionId;
	public String name;
	public int orderNumber;
	public MXScreenStatus status = MXScreenStatus.MXScreenStatusUpdate;
	public int isImported;
	public ArrayList<MXAnnotation> actions = new ArrayList<MXAnnotation>();
	public ArrayList<MXAnnotation> shapes = new ArrayList<MXAnnotation>();
	public ArrayList<MXAnnotation> blurs = new ArrayList<MXAnnotation>();
	public ArrayList<MXAnnotation> audios = new ArrayList<MXAnnotation>();
	public ArrayList<HashMap<String, Object>> undoStack = new ArrayList<HashMap<String, Object>>();
	public int undoRedoCurrentIndex = -1;

	private MXRecordDelegate _recordDelegate;

	public String getScreenShotPath() {
		// The path depends only on screenId, so screenId must be set before any screenshot is
		// written or read.
		return new File(MXApplicationManager.sharedInstance().getApplicationContext().getFilesDir(),
				"screen_" + screenId + ".png").getPath();
	}

	/** Writes the bitmap as the screen's screenshot file; the file appears complete or not at all. */
	public static boolean saveImageToScreen(MXScreen screen, Bitmap bitmap) {
		File file = new File(screen.getScreenShotPath());
		File tmp = new File(file.getPath() + ".tmp");
		boolean saved = false;
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			// PNG is lossless, so the quality argument is ignored; saved stays false if compress
			// reports failure or throws.
			saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			MXLog.Log(LogType.General, "Could not save screenshot " + file + ": " + e);
		}
		// The && short-circuits, so the rename is tried only after a successful compress, and the
		// previous screenshot is left untouched otherwise.
		return saved && tmp.renameTo(file);
	}

	// Screenshots are stored at half size; the editor shows them doubled.
	void writeScreenShot(Bitmap bitmap) {
		// The caller keeps ownership of bitmap; only the half-size copy made here is recycled, and
		// the save result is not checked.
		Bitmap half = MXDrawUtils.scaleDownBitmapToHalfSize(bitmap, false);
		saveImageToScreen(this, half);
		MXDrawUtils.recycleBitmap(half);
	}

	public void setScreenShot(Bitmap bitmap) {
		writeScreenShot(bitmap);
		// Marking the screen for update is what makes completeSession send it to the server again.
		status = MXScreenStatus.MXScreenStatusUpdate;
		MXDataManager.sharedInstance().updateScreen(this);
	}

	private int nextZIndex() {
		// One above the highest zIndex across all four lists, or 0 when they are empty: zIndexes
		// 0, 3 and 1 give 4.
		int zIndex = 0;
		for (ArrayList<MXAnnotation> list : Arrays.asList(actions, shapes, blurs, audios)) {
			for (MXAnnotation annotation : list) {
				zIndex = Math.max(zIndex, annotation.zIndex + 1);
			}
		}
		return zIndex;
	}

	public long insertAction(MXAction action) {
		action.screenId = screenId;
		action.id = UUID.randomUUID().toString();
		// Order follows the last action in the list, not the largest number: if the last has
		// orderNumber 4, the new one gets 5.
		action.orderNumber = actions.isEmpty() ? 0 : actions.get(actions.size() - 1).orderNumber + 1;
		action.zIndex = nextZIndex();
		if (action.createDate == null) {
			action.createDate = new Date();
		}
		MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
		dataSource.open();
		// The action is saved first, and it joins the in-memory list and marks the screen only
		// when the database did not return -1; its id is always replaced.
		long result = dataSource.update(action);
		dataSource.close();
		if (result != -1) {
			actions.add(action);
			status = MXScreenStatus.MXScreenStatusUpdate;
			MXDataManager.sharedInstance().updateScreen(this);
		}
		return result;
	}

	/** The shape class for a drawing type, or null for types that are not shapes. */
	public static MXShape shapeWithType(MXAnnotationType type, ArrayList<MXPoint> points) {
		MXShape shape;
		switch (type) {
		case Arrow:
		case Pencil:
		case Rectangle:
		case Ellipse:
			shape = new MXShape(points);
			break;
		case Blackout:
			shape = new MXBlur(points);
			break;
		case TextBox:
			shape = new MXText(points);
			break;
		case Note:
			shape = new MXNote(points);
			break;
		default:
			return null;
		}
		shape.type = type;
		// Geometry is recomputed now that the type is known.
		shape.setPoints(points);
		return shape;
	}

	public MXAnnotation createAnnotationWith(MXAnnotationType type, ArrayList<MXPoint> points) {
		// The editor clears its point list right after this call, so the shape gets a copy.
		MXShape shape = shapeWithType(type, new ArrayList<MXPoint>(points));
		if (shape != null) {
			MXConfigs configs = MXConfigs.sharedInstance();
			shape.id = UUID.randomUUID().toString();
			shape.screenId = screenId;
			shape.zIndex = nextZIndex();
			shape.createDate = new Date();
			if (type == MXAnnotationType.Blackout) {
				shape.opacity = configs.getBlurOpacity();
				// orderNumber is the position in the target list, so blurs and other shapes are
				// numbered separately; unlike insertAction, nothing is persisted or marked for
				// update here.
				shape.orderNumber = blurs.size();
				blurs.add(shape);
			} else {
				if (type == MXAnnotationType.TextBox) {
					shape.color = configs.getTextColor();
					shape.size = configs.getFontSize();
				} else {
					shape.color = configs.getShapeColor();
					shape.size = configs.getShapeLineWidth();
				}
				shape.orderNumber = shapes.size();
				shapes.add(shape);
			}
		}
		return shape;
	}

	public void removeAnnotation(MXAnnotation annotation) {
		// Every list is tried, so the caller need not know which one holds the annotation; only
		// the in-memory lists change.
		shapes.remove(annotation);
		blurs.remove(annotation);
		actions.remove(annotation);
		audios.remove(annotation);
	}

	public void setRecordDelegate(MXRecordDelegate delegate) {
		_recordDelegate = delegate;
	}
}
