/*
 * Creates the SQLite database "ZenNotes" at schema version 2, with a notes table and a cats table.
 * The widget and the reminder receiver open it through getReadableDatabase or getWritableDatabase
 * and look up a row of notes by id.
 */
package com.zensario.zennotes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DBHelper extends SQLiteOpenHelper {
	final String LOG_TAG = "ZenNotesLog";

	public DBHelper(Context context) {
		// конструктор суперкласса
		super(context, "ZenNotes", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "--- onCreate database ---");
		// создаем таблицу с полями
		db.execSQL("CREATE TABLE notes (" + "id INTEGER PRIMARY KEY, "
				+ "note TEXT, color TEXT, pass TEXT, sec_pass INTEGER, "
				+ "read_only INTEGER, notification_datetime TEXT, "
				+ "cat INTEGER" + ");");
		db.execSQL("CREATE TABLE cats (" + "id INTEGER PRIMARY KEY, "
				+ "name TEXT" + ");");
	}

	/**
	 * A version change runs this empty body, so the tables and rows already on the device stay as
	 * they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	
}
