/*
 * Opens the app's SQLite database at schema version 1 through one shared helper and creates the
 * tables for sessions, their screens, the annotations on each screen, and per-project note and
 * time types. Rows link by text ids, with SCREEN.SESSION_ID pointing to SESSION and
 * ANNOTATION.SCREEN_ID pointing to SCREEN, but no foreign keys are declared, so nothing enforces
 * the links.
 */
package com.peltetia.mexplorer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltetia.mexplorer.manager.MXApplicationManager;

public class MXDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set on the first sharedInstance call and returned by every later one.
	 */
	protected static MXDatabaseHelper _instance;

	protected MXDatabaseHelper(Context context) {
		super(context, "mexplorer.db", null, 1);
	}

	/**
	 * Synchronized so two threads arriving first at once cannot build two helpers on the same
	 * file; the application context keeps no activity alive.
	 */
	public static synchronized MXDatabaseHelper sharedInstance() {
		if (_instance == null) {
			_instance = new MXDatabaseHelper(MXApplicationManager.sharedInstance().getApplicationContext());
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE SESSION (SESSION_ID TEXT PRIMARY KEY, SERVER_ID TEXT, PROJECT_ID TEXT, TITLE TEXT, "
				+ "DESCRIPTION TEXT, PLANNED_DURATION INTEGER, DURATION INTEGER, STATUS INTEGER)");
		db.execSQL("CREATE TABLE SCREEN (SCREEN_ID TEXT PRIMARY KEY, SERVER_ID TEXT, SESSION_ID TEXT, NAME TEXT, "
				+ "ORDER_NUMBER INTEGER, STATUS INTEGER)");
		db.execSQL("CREATE TABLE ANNOTATION (ANNOTATION_ID TEXT PRIMARY KEY, SCREEN_ID TEXT, KIND INTEGER, TYPE INTEGER, "
				+ "POINTS TEXT, ZINDEX INTEGER, ORDER_NUMBER INTEGER, CREATE_DATE INTEGER, CONTENT TEXT, DESCRIPTION TEXT, "
				+ "COLOR INTEGER, SIZE REAL, OPACITY REAL, AUDIO_FILE_URL TEXT)");
		// NOTE_TYPE and TIME_TYPE have no primary key, so inserting the same ID twice keeps both
		// rows.
		db.execSQL("CREATE TABLE NOTE_TYPE (ID TEXT, PROJECT_ID TEXT, NAME TEXT, COLOR INTEGER)");
		db.execSQL("CREATE TABLE TIME_TYPE (ID TEXT, PROJECT_ID TEXT, NAME TEXT, COLOR INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
