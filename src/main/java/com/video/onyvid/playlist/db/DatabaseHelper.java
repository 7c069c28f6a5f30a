/*
 * Opens the app's SQLite database at schema version 1 and creates its two tables: playlists, and
 * song entries linked to a playlist through id_playlist. An upgrade drops both tables and
 * recreates them, so raising the version discards all stored playlists and songs.
 */
package com.video.onyvid.playlist.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.video.onyvid.util.AndroidUtils;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, AndroidUtils.DATABASE_NAME, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS tb_playlist_music (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, created TEXT)");
        // This column order is what SongDao reads by index, 0 for id through 8 for date.
        database.execSQL("CREATE TABLE IF NOT EXISTS tb_playlist_music_song (id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT, title TEXT, artist TEXT, album TEXT, duration TEXT, checked INTEGER, id_playlist INTEGER, date TEXT)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS tb_playlist_music");
        database.execSQL("DROP TABLE IF EXISTS tb_playlist_music_song");
        onCreate(database);
    }
}
