package com.video.onyvid.model;

/**
 * Plain mutable holder for one track's metadata; nothing here bounds or validates the numeric
 * fields.
 */
public final class TrackInfo {

    public String title;
    public String path;
    public long durationMs;
    public int rating;
    public int playCount;
    public int sortOrder;
    public int trackIndex;

}
