/*
 * Orders VideoItem entries ascending by fileName with case-sensitive String.compareTo, so "B.mp4"
 * precedes "a.mp4"; a null fileName throws.
 */
package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

public final class RecentVideoFileNameComparator implements Comparator<VideoItem> {

    public RecentVideoFileNameComparator(RecentVideoFragment videoFragment) {
        fragment = videoFragment;
    }

    final RecentVideoFragment fragment;

    public final int compare(VideoItem first, VideoItem second) {
        return first.fileName.compareTo(second.fileName);
    }
}
