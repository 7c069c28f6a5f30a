package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Orders hidden videos by file name, ascending and case-sensitive.
 */
public final class HideVideoFileNameComparator implements Comparator {

    public HideVideoFileNameComparator(HideVideoFragment videoFragment) {
        fragment = videoFragment;
    }

    /**
     * Held but not used when comparing.
     */
    final HideVideoFragment fragment;

    public final int compare(Object obj, Object obj2) {
        VideoItem videoFile = (VideoItem) obj;
        VideoItem videoFile2 = (VideoItem) obj2;
        return videoFile.fileName.compareTo(videoFile2.fileName);
    }
}
