/*
 * Orders songs by title in ascending order with case-sensitive String.compareTo. SongFragment2
 * sets the title to the file name, so "B.mp3" sorts before "a.mp3".
 */
package com.video.onyvid.music;

import com.video.onyvid.music.model.Song;

import java.util.Comparator;

public final class TitleComparator implements Comparator<Song> {
    final SongFragment2 fragment;

    public TitleComparator(final SongFragment2 songFragment2) {
        this.fragment = songFragment2;
    }

    @Override
    public final int compare(Song song, Song song2) {
        return song.title.compareTo(song2.title);
    }
}
