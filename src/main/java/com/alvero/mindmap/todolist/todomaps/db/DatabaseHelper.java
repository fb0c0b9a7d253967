/*
 * Opens the app's SQLite file at schema version 1 and, when the file is first created, builds the
 * single maps table plus an index on lastupdate, guid and timestamp. DBManager creates a fresh
 * helper for each operation.
 */
package com.alvero.mindmap.todolist.todomaps.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static String DB_NAME = "todomaps.sqlite";
	private Context cont;
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		cont = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS maps (id integer primary key autoincrement, title nvarchar(255),plist blob,lastupdate float,finished integer,guid nvarchar(36),timestamp float,color integer,finishpercent float)");
		db.execSQL("CREATE INDEX IF NOT EXISTS ix_maps ON maps (lastupdate DESC,guid ASC,timestamp ASC)");
	}
	
	/**
	 * Joins the package name and file name only; it is not an absolute path.
	 */
	public String getDbPath() {
		return cont.getApplicationContext().getPackageName()+"/databases/"+DB_NAME;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
