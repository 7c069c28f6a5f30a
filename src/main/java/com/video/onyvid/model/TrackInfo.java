package com.video.onyvid.model;

/**
 * Plain mutable holder for one row of the recent-video history: a video's resume position and
 * subtitle settings; nothing here bounds or validates the numeric fields.
 */
public final class TrackInfo {

    public String subtitlePath;
    public String path;
    public long startPosition;
    public int startAutoPlay;
    public int subtitleDelay;
    public int subtitleFontSize;
    public int id;

}
