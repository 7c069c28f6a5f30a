package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Orders recent videos by file name, ascending and case-sensitive.
 */
public final class RecentVideoFileNameComparator implements Comparator {

    public RecentVideoFileNameComparator(RecentVideoFragment videoFragment) {
        fragment = videoFragment;
    }

    /**
     * Held but not used when comparing.
     */
    final RecentVideoFragment fragment;

    public final int compare(Object obj, Object obj2) {
        VideoItem videoFile = (VideoItem) obj;
        VideoItem videoFile2 = (VideoItem) obj2;
        return videoFile.fileName.compareTo(videoFile2.fileName);
    }
}
