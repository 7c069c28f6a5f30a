/*
 * Stores and reads the paths of hidden videos in tb_hide_video, through its own
 * VideoDatabaseHelper and a writable database opened in the constructor.
 */
package com.video.onyvid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class HiddenVideoDao {
	
	private Context context;
	public VideoDatabaseHelper helper;
	public SQLiteDatabase database;

	public HiddenVideoDao(Context context) {
		this.context = context;
		helper = new VideoDatabaseHelper(context);
		database = helper.getWritableDatabase();
	}
	
	public final List<String> getAll() {
		List<String> files = new ArrayList<String>();
		// Column 1 is file, as laid out in VideoDatabaseHelper; descending id puts the most
		// recently inserted path first.
		Cursor cursor = database.rawQuery("select * from tb_hide_video order by id desc", null);
		try {
			while (cursor.moveToNext()) {
				files.add(cursor.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return files;
	}
	
	public final void insert(String file) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("file", file);
		// The table has no unique constraint on file, so every call adds a row, duplicates
		// included.
		database.insert("tb_hide_video", null, contentValues);
	}
}
