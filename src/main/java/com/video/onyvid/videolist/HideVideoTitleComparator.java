package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Orders hidden videos by title, which holds the metadata date, in descending order.
 */
public final class HideVideoTitleComparator implements Comparator {
    public HideVideoTitleComparator(HideVideoFragment videoFragment) {
        fragment = videoFragment;
    }

    final HideVideoFragment fragment;

    public final int compare(Object obj, Object obj2) {
        VideoItem videoFile = (VideoItem) obj;
        VideoItem videoFile2 = (VideoItem) obj2;
        // Arguments are swapped to reverse the order; an empty title sorts last.
        return videoFile2.title.compareTo(videoFile.title);
    }
}
