/*
 * Positive-button handler of the playlist contents dialog; it starts playback from the first song.
 */
package com.video.onyvid.music;

import android.content.DialogInterface;

import com.video.onyvid.music.model.Song;
import com.video.onyvid.util.AndroidUtils;

import java.util.List;

final class PlayClickListener implements DialogInterface.OnClickListener {
    final PlaylistFragment fragment;
    final List songs;

    PlayClickListener(final PlaylistFragment playlistFragment, final List songs) {
        this.fragment = playlistFragment;
        this.songs = songs;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // An empty list does nothing. Otherwise the whole list is published as
        // AndroidUtils.folderList before the first song's path goes to the fragment's listener.
        if (this.songs.size() != 0) {
            dialogInterface.dismiss();
            AndroidUtils.folderList = this.songs;
            this.fragment.listener.onSongSelected(((Song) this.songs.get(0)).path);
        }
    }
}
