/*
 * Orders playlists by their created strings in descending order, comparing the second argument
 * against the first with plain character-by-character String.compareTo.
 */
package com.video.onyvid.music;

import com.video.onyvid.music.model.Playlist;

import java.util.Comparator;

public final class ReverseOrderComparator implements Comparator<Playlist> {
    final PlaylistFragment fragment;

    public ReverseOrderComparator(final PlaylistFragment playlistFragment) {
        this.fragment = playlistFragment;
    }

    @Override
    public final int compare(Playlist playlist, Playlist playlist2) {
        return playlist2.created.compareTo(playlist.created);
    }
}
