/*
 * Stores the annotations of screens in the ANNOTATION table and reads them back. update writes one
 * row per annotation, replacing any row it conflicts with, and encodes the points as text and the
 * subclass as a kind number. readAnnotation reverses both and picks the class from the kind. open
 * must be called first, since every other method uses the database reference it sets.
 */
package com.peltetia.mexplorer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;

import java.util.ArrayList;
import java.util.Date;

public class MXAnnotationDataSource {

	/**
	 * Values stored in KIND. loadAnnotations picks the screen list from them and readAnnotation
	 * picks the class.
	 */
	private static final int KIND_ACTION = 0, KIND_SHAPE = 1, KIND_BLUR = 2, KIND_AUDIO = 3;

	private SQLiteDatabase _database;

	// The helper's database is shared by every user, so close only drops this reference.
	public void open() {
		_database = MXDatabaseHelper.sharedInstance().getWritableDatabase();
	}

	public void close() {
		_database = null;
	}

	public long update(MXAnnotation annotation) {
		StringBuilder points = new StringBuilder();
		for (MXPoint p : annotation.points) {
			// Each point becomes "x,y;", so two points give two pairs and a trailing ";", which
			// readAnnotation skips as an empty piece.
			points.append(p.x).append(',').append(p.y).append(';');
		}
		ContentValues values = new ContentValues();
		values.put("ANNOTATION_ID", annotation.id);
		values.put("SCREEN_ID", annotation.screenId);
		// The order of the checks decides the kind when several match: MXAction, then MXBlur, then
		// MXShape. Anything else is stored as audio.
		values.put("KIND", annotation instanceof MXAction ? KIND_ACTION : annotation instanceof MXBlur ? KIND_BLUR
				: annotation instanceof MXShape ? KIND_SHAPE : KIND_AUDIO);
		values.put("TYPE", annotation.type.intValue());
		values.put("POINTS", points.toString());
		values.put("ZINDEX", annotation.zIndex);
		values.put("ORDER_NUMBER", annotation.orderNumber);
		// A null date is stored as NULL and read back as null.
		values.put("CREATE_DATE", annotation.createDate == null ? null : annotation.createDate.getTime());
		values.put("CONTENT", annotation.content);
		values.put("DESCRIPTION", annotation.description);
		values.put("AUDIO_FILE_URL", annotation.audioFileURL);
		// Color, size and opacity are written only for shapes and are left out of the row for
		// other kinds.
		if (annotation instanceof MXShape) {
			MXShape shape = (MXShape) annotation;
			values.put("COLOR", shape.color);
			values.put("SIZE", shape.size);
			values.put("OPACITY", shape.opacity);
		}
		return _database.insertWithOnConflict("ANNOTATION", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int delete(String annotationId) {
		// Returns the number of rows removed, which is zero when no id matches.
		return _database.delete("ANNOTATION", "ANNOTATION_ID=?", new String[] { annotationId });
	}

	public int deleteAnnotationsOfScreen(String screenId) {
		return _database.delete("ANNOTATION", "SCREEN_ID=?", new String[] { screenId });
	}

	public MXAnnotation getAnnotationById(String annotationId) {
		MXAnnotation annotation = null;
		Cursor c = _database.query("ANNOTATION", null, "ANNOTATION_ID=?", new String[] { annotationId }, null, null, null);
		if (c.moveToFirst()) {
			annotation = readAnnotation(c);
		}
		c.close();
		return annotation;
	}

	/** Fills the screen's action, shape, blur and audio lists from its stored annotations. */
	public void loadAnnotations(MXScreen screen) {
		// Sorted by ORDER_NUMBER and then ZINDEX, so each list is filled in that order.
		Cursor c = _database.query("ANNOTATION", null, "SCREEN_ID=?", new String[] { screen.screenId }, null, null, "ORDER_NUMBER, ZINDEX");
		while (c.moveToNext()) {
			// Any kind other than 0, 1 or 2 goes to audios, which matches how update stores
			// annotations that are neither actions nor shapes.
			int kind = c.getInt(2);
			(kind == KIND_ACTION ? screen.actions : kind == KIND_SHAPE ? screen.shapes
					: kind == KIND_BLUR ? screen.blurs : screen.audios).add(readAnnotation(c));
		}
		c.close();
	}

	private MXAnnotation readAnnotation(Cursor c) {
		// Columns are read by index in this order: id, screen, kind, type, points, zIndex, order
		// number, date, content, description, color, size, opacity, audio URL (0 to 13).
		int kind = c.getInt(2);
		MXAnnotationType type = MXAnnotationType.fromInt(c.getInt(3));
		ArrayList<MXPoint> points = new ArrayList<MXPoint>();
		// An empty POINTS string splits into a single empty piece, which is skipped, so the list
		// stays empty.
		for (String p : c.getString(4).split(";")) {
			if (!p.isEmpty()) {
				String[] xy = p.split(",");
				points.add(new MXPoint(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
			}
		}
		MXAnnotation annotation;
		if (kind == KIND_SHAPE || kind == KIND_BLUR) {
			// MXScreen.shapeWithType builds both blurs and shapes, so the stored type decides the
			// class.
			MXShape shape = MXScreen.shapeWithType(type, points);
			shape.color = c.getInt(10);
			shape.size = c.getFloat(11);
			shape.opacity = c.getFloat(12);
			annotation = shape;
		} else {
			// Audio rows come back as plain MXAnnotation objects.
			annotation = kind == KIND_ACTION ? new MXAction() : new MXAnnotation();
			annotation.type = type;
			annotation.points = points;
			// The first stored point, or null when there are none.
			annotation.startPoint = points.isEmpty() ? null : points.get(0);
		}
		annotation.id = c.getString(0);
		annotation.screenId = c.getString(1);
		annotation.zIndex = c.getInt(5);
		annotation.orderNumber = c.getInt(6);
		annotation.createDate = c.isNull(7) ? null : new Date(c.getLong(7));
		annotation.content = c.getString(8);
		annotation.description = c.getString(9);
		annotation.audioFileURL = c.getString(13);
		return annotation;
	}
}
