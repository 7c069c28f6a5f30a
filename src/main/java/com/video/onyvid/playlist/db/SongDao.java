/*
 * Reads the song entries of one playlist from tb_playlist_music_song, newest date first, either as
 * full Song objects or as their file paths alone. Like PlaylistDao it opens its own helper and
 * holds a writable database for its lifetime.
 */
package com.video.onyvid.playlist.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.video.onyvid.music.model.Song;

import java.util.ArrayList;
import java.util.List;

public final class SongDao {
    private Context context;
    private DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public SongDao(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
        this.database = this.dbHelper.getWritableDatabase();
    }

    public final List<Song> getSongsByPlaylist(long playlistId) {
        List<Song> songs = new ArrayList<>();
        // The playlist id goes into the query text; each column is then read by its index in the
        // table as created, so a schema change must update these indexes.
        Cursor cursor = this.database.rawQuery("select * from tb_playlist_music_song where id_playlist = " + playlistId + " order by date desc", null);
        try {
            while (cursor.moveToNext()) {
                Song song = new Song();
                song.id = cursor.getInt(0);
                song.path = cursor.getString(1);
                song.title = cursor.getString(2);
                song.artist = cursor.getString(3);
                song.album = cursor.getString(4);
                song.duration = cursor.getString(5);
                // checked is stored as an INTEGER; only 1 reads as true, any other value as false.
                song.checked = cursor.getInt(6) == 1;
                song.playlistId = cursor.getInt(7);
                song.date = cursor.getString(8);

                songs.add(song);
            }
        } catch (Exception e) {
            // On a read error the songs gathered so far are returned; the finally block still
            // closes the cursor.
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return songs;
    }

    public final List<String> getSongPathsByPlaylist(long playlistId) {
        List<String> songPaths = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from tb_playlist_music_song where id_playlist = " + playlistId + " order by date desc", null);

        try {
            while (cursor.moveToNext()) {
                // Column 1 is file, so the paths come back in the same date order as
                // getSongsByPlaylist.
                songPaths.add(cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return songPaths;
    }
}
