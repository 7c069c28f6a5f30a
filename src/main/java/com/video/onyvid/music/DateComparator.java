/*
 * Orders songs by their dateAdded strings in descending order. The second argument is compared
 * against the first, so "b" sorts before "a".
 */
package com.video.onyvid.music;

import com.video.onyvid.music.model.Song;

import java.util.Comparator;

public final class DateComparator implements Comparator<Song> {
    final SongFragment2 fragment;

    public DateComparator(final SongFragment2 songFragment2) {
        this.fragment = songFragment2;
    }

    @Override
    public final int compare(Song song, Song song2) {
        return song2.dateAdded.compareTo(song.dateAdded);
    }
}
