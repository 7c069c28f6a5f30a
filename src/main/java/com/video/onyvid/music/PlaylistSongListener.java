/*
 * Callbacks for the song list inside the playlist contents dialog. Removing deletes one
 * playlist-song row straight from the database. Selecting closes the dialog, publishes the
 * dialog's song list as AndroidUtils.folderList and plays the tapped path through the fragment's
 * listener.
 */
package com.video.onyvid.music;

import android.app.Dialog;

import com.video.onyvid.adapter2.SongPlaylistAdapter;
import com.video.onyvid.util.AndroidUtils;

import java.util.List;

final class PlaylistSongListener implements SongPlaylistAdapter.OnSongRemoveListener {
    final PlaylistFragment fragment;
    final Dialog dialog;
    /**
     * The same list shown in the dialog; it becomes the play queue when a song is selected.
     */
    final List songs;

    PlaylistSongListener(final PlaylistFragment playlistFragment, final Dialog dialog, final List songs) {
        this.fragment = playlistFragment;
        this.dialog = dialog;
        this.songs = songs;
    }

    @Override
    public final boolean onSongRemoved(final long songId) {
        // songId is the row id in tb_playlist_music_song, not a playlist id; returns true even when
        // no row matched.
        this.fragment.songDb.database.delete("tb_playlist_music_song", "id =" + String.valueOf(songId), null);
        return true;
    }

    @Override
    public final void onSongSelected(final String songPath) {
        this.dialog.dismiss();
        AndroidUtils.folderList = this.songs;
        this.fragment.listener.onSongSelected(songPath);
    }
}
