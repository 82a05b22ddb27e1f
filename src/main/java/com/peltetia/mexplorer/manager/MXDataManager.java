/*
 * Reads and writes sessions, screens, annotations and per-project note and time types in SQLite
 * through one shared database handle. Synchronized methods use the singleton as their lock. It
 * caches the running session, loaded lazily on the first getActiveSession. updateSession and
 * deleteSession keep that cache in step, and getSessionById hands back the cached instance when
 * the ids match. Screen reads also load each screen's annotations, and annotation writes go
 * through MXAnnotationDataSource inside transactions on the same database.
 */
package com.peltetia.mexplorer.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.database.MXDatabaseHelper;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXTimeType;
import com.peltetia.mexplorer.util.MXEnum.MXScreenStatus;
import com.peltetia.mexplorer.util.MXEnum.MXSessionStatus;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.util.ArrayList;
import java.util.Arrays;

public class MXDataManager {

	protected static MXDataManager _instance;

	private SQLiteDatabase _db;
	private MXAnnotationDataSource _annotations;
	private MXSession _activeSession;
	/**
	 * Separates "not read yet" from "read, and there is no running session", so a null result is
	 * not queried again.
	 */
	private boolean _activeSessionLoaded;
	private MXAnnotation _selectedAnnotation;

	protected MXDataManager() {
		_db = MXDatabaseHelper.sharedInstance().getWritableDatabase();
		_annotations = new MXAnnotationDataSource();
		_annotations.open();
		MXLog.Log(LogType.Database, "Initial MXDataManager");
	}

	public static synchronized MXDataManager sharedInstance() {
		if (_instance == null) {
			_instance = new MXDataManager();
		}
		return _instance;
	}

	/** The one running session, the same instance on every call; null when there is none. */
	public synchronized MXSession getActiveSession() {
		// Only the first call queries. After that, only updateSession and deleteSession change the
		// cache, not direct writes to the table.
		if (!_activeSessionLoaded) {
			_activeSessionLoaded = true;
			_activeSession = readSession(_db.query("SESSION", null, "STATUS=?",
					new String[] { String.valueOf(MXSessionStatus.MXSessionStatusRunning.intValue()) }, null, null, "rowid DESC", "1"));
		}
		return _activeSession;
	}

	public synchronized MXSession getSessionById(String sessionId) {
		MXSession active = getActiveSession();
		// Returns the cached instance when it matches, so changes made through it are seen by
		// every user of the active session; other ids get a fresh object.
		if (active != null && active.sessionId.equals(sessionId)) {
			return active;
		}
		return readSession(_db.query("SESSION", null, "SESSION_ID=?", new String[] { sessionId }, null, null, null));
	}

	private MXSession readSession(Cursor c) {
		MXSession session = null;
		if (c.moveToFirst()) {
			session = new MXSession();
			// Columns are read by position from a query of all columns, so the table's column
			// order must match these indexes.
			session.sessionId = c.getString(0);
			session.serverId = c.getString(1);
			session.projectId = c.getString(2);
			session.title = c.getString(3);
			session.description = c.getString(4);
			session.plannedDuration = c.getInt(5);
			session.duration = c.getInt(6);
			session.status = MXSessionStatus.fromInt(c.getInt(7));
			for (MXScreen screen : getScreensOfSession(session.sessionId)) {
				// Screens marked Delete stay in the table but are left out of the session's list.
				if (screen.status != MXScreenStatus.MXScreenStatusDelete) {
					session.screens.add(screen);
				}
			}
		}
		c.close();
		return session;
	}

	/** Stores the session; a running one becomes the active session, any other status ends it. */
	public synchronized long updateSession(MXSession session) {
		ContentValues values = new ContentValues();
		values.put("SESSION_ID", session.sessionId);
		values.put("SERVER_ID", session.serverId);
		values.put("PROJECT_ID", session.projectId);
		values.put("TITLE", session.title);
		values.put("DESCRIPTION", session.description);
		values.put("PLANNED_DURATION", session.plannedDuration);
		values.put("DURATION", session.duration);
		values.put("STATUS", session.status.intValue());
		// Replace on conflict: an existing row with the same key is removed and written anew.
		long result = _db.insertWithOnConflict("SESSION", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// A failed write (-1) leaves the cache unchanged.
		if (result >= 0) {
			if (session.status == MXSessionStatus.MXSessionStatusRunning) {
				_activeSession = session;
				_activeSessionLoaded = true;
			} else if (_activeSession != null && _activeSession.sessionId.equals(session.sessionId)) {
				_activeSession = null;
			}
		}
		return result;
	}

	public synchronized int deleteSession(String sessionId) {
		String[] args = new String[] { sessionId };
		// Must run before the SCREEN delete, since the subquery finds the annotations through the
		// session's screen rows.
		_db.delete("ANNOTATION", "SCREEN_ID IN (SELECT SCREEN_ID FROM SCREEN WHERE SESSION_ID=?)", args);
		_db.delete("SCREEN", "SESSION_ID=?", args);
		if (_activeSession != null && _activeSession.sessionId.equals(sessionId)) {
			_activeSession = null;
		}
		return _db.delete("SESSION", "SESSION_ID=?", args);
	}

	/** Every stored screen of the session, those marked Delete included, in order. */
	public synchronized ArrayList<MXScreen> getScreensOfSession(String sessionId) {
		return readScreens(_db.query("SCREEN", null, "SESSION_ID=?", new String[] { sessionId }, null, null, "ORDER_NUMBER"));
	}

	/** A separate copy of the screen, as stored. */
	public synchronized MXScreen getScreenById(String screenId) {
		ArrayList<MXScreen> screens = readScreens(_db.query("SCREEN", null, "SCREEN_ID=?", new String[] { screenId }, null, null, null));
		return screens.isEmpty() ? null : screens.get(0);
	}

	/**
	 * Each screen's annotations are loaded while it is built, so every read of screens also reads
	 * their annotations.
	 */
	private ArrayList<MXScreen> readScreens(Cursor c) {
		ArrayList<MXScreen> screens = new ArrayList<MXScreen>();
		while (c.moveToNext()) {
			MXScreen screen = new MXScreen();
			screen.screenId = c.getString(0);
			screen.serverId = c.getString(1);
			screen.sessionId = c.getString(2);
			screen.name = c.getString(3);
			screen.orderNumber = c.getInt(4);
			screen.status = MXScreenStatus.fromInt(c.getInt(5));
			_annotations.loadAnnotations(screen);
			screens.add(screen);
		}
		c.close();
		return screens;
	}

	public synchronized long updateScreen(MXScreen screen) {
		ContentValues values = new ContentValues();
		values.put("SCREEN_ID", screen.screenId);
		values.put("SERVER_ID", screen.serverId);
		values.put("SESSION_ID", screen.sessionId);
		values.put("NAME", screen.name);
		values.put("ORDER_NUMBER", screen.orderNumber);
		values.put("STATUS", screen.status.intValue());
		long result = _db.insertWithOnConflict("SCREEN", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// A stored copy (e.g. from a connection) passes its server id on to the live screen.
		MXScreen live = _activeSession == null ? null : _activeSession.searchScreen(screen.screenId);
		if (live != null && live != screen) {
			live.serverId = screen.serverId;
		}
		return result;
	}

	public synchronized int deleteScreen(String screenId) {
		_annotations.deleteAnnotationsOfScreen(screenId);
		return _db.delete("SCREEN", "SCREEN_ID=?", new String[] { screenId });
	}

	public synchronized boolean updateScreenOrder(ArrayList<MXScreen> screens) {
		boolean result = false;
		// Only the order numbers are written. Any exception rolls back every change and is thrown
		// on.
		_db.beginTransaction();
		try {
			for (MXScreen screen : screens) {
				ContentValues values = new ContentValues();
				values.put("ORDER_NUMBER", screen.orderNumber);
				_db.update("SCREEN", values, "SCREEN_ID=?", new String[] { screen.screenId });
			}
			_db.setTransactionSuccessful();
			result = true;
		} finally {
			_db.endTransaction();
		}
		return result;
	}

	/** Replaces the stored annotations of the screen with its current ones; -1 on failure. */
	public synchronized long insertScreenAnnotation(MXScreen screen) {
		long count = 0;
		_db.beginTransaction();
		try {
			// The delete is part of the transaction, so the old annotations come back if the
			// rewrite fails.
			_annotations.deleteAnnotationsOfScreen(screen.screenId);
			for (ArrayList<MXAnnotation> list : Arrays.asList(screen.actions, screen.shapes, screen.blurs, screen.audios)) {
				for (MXAnnotation annotation : list) {
					if (_annotations.update(annotation) < 0) {
						// Returning here skips setTransactionSuccessful, so endTransaction rolls
						// back the delete and every write made so far.
						return -1;
					}
					count++;
				}
			}
			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}
		return count;
	}

	/**
	 * Held in memory only and not stored; not synchronized, unlike the database methods.
	 */
	public void setAnnotation(MXAnnotation annotation) {
		_selectedAnnotation = annotation;
	}

	public MXAnnotation getSelectedAnnotation() {
		return _selectedAnnotation;
	}

	/**
	 * Replaces all of the project's rows in one transaction. An empty list leaves the project with
	 * no types. Each ContentValues passed in gets PROJECT_ID added.
	 */
	private void saveTypes(String table, String projectId, ArrayList<ContentValues> rows) {
		_db.beginTransaction();
		try {
			_db.delete(table, "PROJECT_ID=?", new String[] { projectId });
			for (ContentValues values : rows) {
				values.put("PROJECT_ID", projectId);
				_db.insert(table, null, values);
			}
			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}
	}

	private static ContentValues typeRow(String id, String name, int color) {
		ContentValues values = new ContentValues();
		values.put("ID", id);
		values.put("NAME", name);
		values.put("COLOR", color);
		return values;
	}

	public synchronized void saveNoteTypes(String projectId, ArrayList<MXNoteType> types) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (MXNoteType type : types) {
			rows.add(typeRow(type.noteTypeId, type.noteName, type.noteColor));
		}
		saveTypes("NOTE_TYPE", projectId, rows);
	}

	public synchronized void saveTimeTypes(String projectId, ArrayList<MXTimeType> types) {
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (MXTimeType type : types) {
			rows.add(typeRow(type.timeTypeId, type.timeTypeName, type.timeTypeColor));
		}
		saveTypes("TIME_TYPE", projectId, rows);
	}

	private ArrayList<MXNoteType> readNoteTypes(String where, String arg) {
		ArrayList<MXNoteType> types = new ArrayList<MXNoteType>();
		// Ordered by rowid, so types come back in the order saveTypes inserted them, which is the
		// order of the saved list.
		Cursor c = _db.query("NOTE_TYPE", new String[] { "ID", "NAME", "COLOR" }, where, new String[] { arg }, null, null, "rowid");
		while (c.moveToNext()) {
			MXNoteType type = new MXNoteType();
			type.noteTypeId = c.getString(0);
			type.noteName = c.getString(1);
			type.noteColor = c.getInt(2);
			types.add(type);
		}
		c.close();
		return types;
	}

	public synchronized ArrayList<MXNoteType> noteTypeOfProject(String projectId) {
		return readNoteTypes("PROJECT_ID=?", projectId);
	}

	public synchronized MXNoteType noteTypeById(String noteTypeId) {
		ArrayList<MXNoteType> types = readNoteTypes("ID=?", noteTypeId);
		// If several projects hold the same id, the first row inserted is returned.
		return types.isEmpty() ? null : types.get(0);
	}

	public synchronized ArrayList<MXTimeType> timeTypeOfProject(String projectId) {
		ArrayList<MXTimeType> types = new ArrayList<MXTimeType>();
		// Same query and ordering as the note types, mapped onto time types.
		Cursor c = _db.query("TIME_TYPE", new String[] { "ID", "NAME", "COLOR" }, "PROJECT_ID=?", new String[] { projectId }, null, null, "rowid");
		while (c.moveToNext()) {
			MXTimeType type = new MXTimeType();
			type.timeTypeId = c.getString(0);
			type.timeTypeName = c.getString(1);
			type.timeTypeColor = c.getInt(2);
			types.add(type);
		}
		c.close();
		return types;
	}
}
