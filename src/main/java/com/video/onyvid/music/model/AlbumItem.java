package com.video.onyvid.music.model;

/**
 * One row of the albums tab: the album name, its artist and the cover of one of its songs.
 */
public class AlbumItem {
    public byte[] picture;
    public String album;
    public String artist;
}
