package com.video.onyvid.player.lib;

/**
 * How the picture is fitted into the video view, in the order of the scale menu.
 */
public enum ScaleType {
    /** Whole picture, aspect ratio kept. */
    DEFAULT,
    /** The video's own size, centred. */
    SCALE_ORIGINAL,
    /** Forced to 16:9, fitted. */
    SCALE_16_9,
    /** Forced to 4:3, fitted. */
    SCALE_4_3,
    /** Stretched to the whole view. */
    SCALE_MATCH_PARENT,
    /** Fills the view, aspect ratio kept, the overflow cropped. */
    SCALE_CENTER_CROP
}
