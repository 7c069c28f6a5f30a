/*
 * Orders VideoItem entries ascending by fileName with String.compareTo, which is case-sensitive,
 * so "B.mp4" sorts before "a.mp4"; a null fileName throws.
 */
package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

public final class HideVideoFileNameComparator implements Comparator<VideoItem> {

    public HideVideoFileNameComparator(HideVideoFragment videoFragment) {
        fragment = videoFragment;
    }

    final HideVideoFragment fragment;

    public final int compare(VideoItem first, VideoItem second) {
        return first.fileName.compareTo(second.fileName);
    }
}
