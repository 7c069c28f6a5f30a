package com.video.onyvid.music.model;

/**
 * One audio file: a MediaStore row, a library scan entry or a playlist song row; the one song
 * type of the music screen, its playlists and the player service.
 */
public class Song {
    public int id;
    public String path;
    public String title;
    public String artist;
    public String album;
    public String duration;
    public String dateAdded;
    public byte[] picture;
    public boolean checked;
    public int playlistId;
    public String date;
}
