/*
 * An SQLiteOpenHelper whose version defaults to 1. onCreate creates only a one-column table named
 * dual, and onUpgrade does nothing, so raising the version leaves the schema unchanged.
 */
package com.elraro.core.utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int defaultVersion = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, defaultVersion);
	}

	public DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the helper creates a new database file. InitailDatabase adds its own
		// tables after this.
		db.execSQL("create table dual(id int)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
