package com.video.onyvid.model;

/**
 * One video as the lists, the players and the history show it. Plain mutable holder: the
 * loaders fill the fields from the media store or the history tables, with no validation.
 */
public class VideoItem {

    public String path;
    /** File name shown in every list, searched and sorted by name. */
    public String fileName;
    /** Bucket (folder) name, "Unknown" when the media store has none. */
    public String folder;
    /** DATE_TAKEN as text; "" when the media store has none. */
    public String dateTaken;
    /** Duration in milliseconds, as decimal text. */
    public String duration;
    public String width;
    public String height;
    /** Hidden and recent loaders: the metadata date. */
    public String title;
    /** Stream rows: the date the link was added. */
    public String date;
    /** Subtitle file or link; "" when there is none. */
    public String subtitlePath;
    /** Subtitle delay in milliseconds. */
    public int subtitleDelay;
    public int subtitleFontSize;

}
