/*
 * Handles the positive button of the new-playlist dialog. It reads the typed name and checks
 * tb_playlist_music for a row with that exact name. Only when none exists does it insert a new row
 * with a creation timestamp and ask the fragment to reload its list. Input rejected by
 * AndroidUtils.isNullOrEmpty and duplicate names both end with the same short toast.
 */
package com.video.onyvid.music;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Toast;

import com.video.onyvid.playlist.db.PlaylistDao;
import com.video.onyvid.util.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class CreatePlaylistListener implements DialogInterface.OnClickListener {
    final PlaylistFragment fragment;
    final EditText text;

    CreatePlaylistListener(final PlaylistFragment playlistFragment, final EditText text) {
        this.fragment = playlistFragment;
        this.text = text;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        if (!AndroidUtils.isNullOrEmpty(this.text.getText().toString())) {
            final PlaylistDao playlistDb = this.fragment.playlistDb;
            final String name = text.getText().toString();
            // The name is bound as a parameter. The cursor only shows whether any row exists, and
            // it is closed before the insert.
            final Cursor cursor = playlistDb.database.rawQuery("select 1 from tb_playlist_music where name = ?", new String[]{name});
            final boolean recordExist = cursor.moveToFirst();
            cursor.close();
            if (!recordExist) {
                final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                final ContentValues values = new ContentValues();
                values.put("name", name);
                // created is stored as text in the dd-MM-yyyy HH:mm:ss form of the device locale.
                values.put("created", format.format(new Date()));
                playlistDb.database.insert("tb_playlist_music", null, values);
                this.fragment.reload();
                return;
            }
            Toast.makeText(this.fragment.context, "Failed", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this.fragment.context, "Failed", Toast.LENGTH_SHORT).show();
    }
}
