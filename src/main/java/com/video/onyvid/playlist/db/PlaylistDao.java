/*
 * Reads the stored playlists from tb_playlist_music, newest created first. The constructor opens a
 * writable database through its own helper and keeps it in a public field for the life of the
 * object.
 */
package com.video.onyvid.playlist.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.video.onyvid.music.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistDao {
    private Context context;
    private DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public PlaylistDao(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
        this.database = this.dbHelper.getWritableDatabase();
    }

    public final List<Playlist> getPlaylists() {
        List<Playlist> playlists = new ArrayList<>();
        // Columns are read by position in table order id, name, created; created is TEXT, so the
        // descending order compares strings.
        Cursor cursor = this.database.rawQuery("select * from tb_playlist_music order by created desc", null);
        try {
            while (cursor.moveToNext()) {
                Playlist playlist = new Playlist();
                playlist.id = cursor.getInt(0);
                playlist.name = cursor.getString(1);
                playlist.created = cursor.getString(2);
                playlists.add(playlist);
            }
        } catch (Exception e) {
            // On a read error the playlists gathered so far are returned; the cursor is closed
            // either way.
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return playlists;
    }
}
