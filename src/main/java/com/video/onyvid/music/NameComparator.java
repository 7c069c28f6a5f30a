/*
 * Orders playlists by name in ascending order with case-sensitive String.compareTo. Uppercase
 * letters come before lowercase, so "Zed" sorts ahead of "abc".
 */
package com.video.onyvid.music;

import com.video.onyvid.music.model.Playlist;

import java.util.Comparator;

public final class NameComparator implements Comparator<Playlist> {
    final PlaylistFragment fragment;

    public NameComparator(final PlaylistFragment playlistFragment) {
        this.fragment = playlistFragment;
    }

    @Override
    public final int compare(Playlist playlist, Playlist playlist2) {
        return playlist.name.compareTo(playlist2.name);
    }
}
