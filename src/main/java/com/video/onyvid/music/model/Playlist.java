package com.video.onyvid.music.model;

/**
 * One row of tb_playlist_music: a saved playlist with its name and creation time text.
 */
public class Playlist {
    public int id;
    public String name;
    public String created;
}
