/*
 * Reads the saved stream entries from tb_stream_video into VideoItem objects, through its own
 * writable database opened in the constructor.
 */
package com.video.onyvid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.video.onyvid.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public final class StreamVideoDao {
	
	private Context context;
	private VideoDatabaseHelper helper;
	public SQLiteDatabase database;

	public StreamVideoDao(Context context) {
		this.context = context;
		helper = new VideoDatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	public final List<VideoItem> getAll() {
		List<VideoItem> videos = new ArrayList<VideoItem>();
		Cursor cursor = database.rawQuery(
				"select * from tb_stream_video order by date desc", null);
		try {
			while (cursor.moveToNext()) {
				VideoItem video = new VideoItem();
				video.path = cursor.getString(1);
				video.date = cursor.getString(2);
				videos.add(video);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return videos;
	}
}
