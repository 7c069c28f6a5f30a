/*
 * Opens the app's SQLite database and defines its three tables for recent playback state, hidden
 * files and stream entries.
 */
package com.video.onyvid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class VideoDatabaseHelper extends SQLiteOpenHelper {
	private final static String DATABASE_NAME = "onyvid001";
	private final static int DATABASE_VERSION = 1;

	public VideoDatabaseHelper(Context context) {
		// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on the next open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_recent_video (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"file TEXT, " +
				"subtitle TEXT, " +
				"start_position INTEGER, " +
				"start_auto_play INTEGER, " +
				"resync INTEGER, " +
				"font_size INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_hide_video (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"file TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS tb_stream_video (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"file TEXT, " +
				"date TEXT)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all three tables and recreates them empty, so every stored row is lost.
		db.execSQL("DROP TABLE IF EXISTS tb_recent_video");
		db.execSQL("DROP TABLE IF EXISTS tb_hide_video");
		db.execSQL("DROP TABLE IF EXISTS tb_stream_video");
		onCreate(db);
	}
}
