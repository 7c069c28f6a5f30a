package com.video.onyvid.music.model;

/**
 * One row of the artists tab: the artist name, how many songs they have and one song's cover.
 */
public class ArtistItem {
    public byte[] picture;
    public String artist;
    public int count;
}
