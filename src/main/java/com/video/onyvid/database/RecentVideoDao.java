/*
 * Reads and writes playback state rows in tb_recent_video through its own writable database. The
 * reading methods return rows newest first by id. countVideos, getLatest and deleteOldest let a
 * caller read the newest entry and trim the table from its oldest end.
 */
package com.video.onyvid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.video.onyvid.model.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作
 * 最近播放视频信息 TrackInfo
 * id  id
 * path  file
 * subtitlePath subtitle
 * startPosition start_position
 * startAutoPlay  start_auto_play
 * subtitleDelay resync
 * subtitleFontSize font_size
 */
public final class RecentVideoDao {

	private Context context;
	public VideoDatabaseHelper helper;
	public SQLiteDatabase database;

	public RecentVideoDao(Context context) {
		this.context = context;
		helper = new VideoDatabaseHelper(this.context);
		database = helper.getWritableDatabase();
	}

    /**
     * 获取记录表行数
     */
    public final int countVideos() {
        // count always yields exactly one row, so moveToFirst succeeds and an empty table gives 0.
        Cursor cursor = database.rawQuery(
                "select count(id) from tb_recent_video", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public final ArrayList<TrackInfo> findByFile(String file) {
        ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();
        // The path is bound as a parameter; several rows can share one file, so the list may hold
        // more than one track.
        Cursor cursor = database.rawQuery(
                "select * from tb_recent_video where file = ?",
                new String[]{String.valueOf(file)});
        try {
            while (cursor.moveToNext()) {
                TrackInfo track = new TrackInfo();
                // Indexes 0 to 6 follow the column order in VideoDatabaseHelper's CREATE TABLE, so
                // reordering those columns breaks this mapping and the same one in getLatest.
                track.id = cursor.getInt(0);
                track.path = cursor.getString(1);
                track.subtitlePath = cursor.getString(2);
                track.startPosition = cursor.getLong(3);
                track.startAutoPlay = cursor.getInt(4);
                track.subtitleDelay = cursor.getInt(5);
                track.subtitleFontSize = cursor.getInt(6);
                list.add(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

	/**
	 * 按id删除记录
	 */
    public final void deleteById(long id) {
        // id is a long, so concatenating it gives a plain numeric condition; an id with no
        // matching row deletes nothing.
        database.delete("tb_recent_video", "id =" + String.valueOf(id), null);
    }

	/**
	 * 保存播放信息
	 */
    public final void insert(TrackInfo track) {
        ContentValues values = new ContentValues();
        values.put("file", track.path);
        values.put("subtitle", track.subtitlePath);
        values.put("start_position", track.startPosition);
        values.put("start_auto_play", track.startAutoPlay);
        values.put("resync", track.subtitleDelay);
        values.put("font_size", track.subtitleFontSize);
        // id is left out, so the database assigns the next AUTOINCREMENT value; track.id is not
        // updated with it.
        database.insert("tb_recent_video", null, values);
    }

	/**
	 * 获取最近一个播放视频
	 */
    public final List<TrackInfo> getLatest() {
        List<TrackInfo> list = new ArrayList<TrackInfo>();
        // LIMIT 1 yields a list of zero or one track, and zero on an empty table.
        Cursor cursor = database.rawQuery(
                "select * from tb_recent_video ORDER BY id DESC LIMIT 1",
                null);
        try {
            while (cursor.moveToNext()) {
                TrackInfo track = new TrackInfo();
                track.id = cursor.getInt(0);
                track.path = cursor.getString(1);
                track.subtitlePath = cursor.getString(2);
                track.startPosition = cursor.getLong(3);
                track.startAutoPlay = cursor.getInt(4);
                track.subtitleDelay = cursor.getInt(5);
                track.subtitleFontSize = cursor.getInt(6);
                list.add(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

	/**
	 * 删除最旧记录
	 */
    public final void deleteOldest() {
        // AUTOINCREMENT ids only grow, so the smallest id is the earliest inserted row; on an
        // empty table min returns NULL, which matches no row.
        database.execSQL("delete from tb_recent_video where id = (select min(id) from tb_recent_video)");
    }

    /**
     * 获取记录中所有文件
     */
    public final List<String> getRecentFiles() {
        List<String> files = new ArrayList<String>();
        Cursor cursor = database.rawQuery(
                "select * from tb_recent_video order by id desc", null);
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
}
