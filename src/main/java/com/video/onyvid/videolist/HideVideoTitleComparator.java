/*
 * Orders VideoItem entries descending by title, because compare swaps its arguments; titles of ""
 * (no date metadata) therefore sort last.
 */
package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

public final class HideVideoTitleComparator implements Comparator<VideoItem> {
    public HideVideoTitleComparator(HideVideoFragment videoFragment) {
        fragment = videoFragment;
    }

    final HideVideoFragment fragment;

    public final int compare(VideoItem first, VideoItem second) {
        return second.title.compareTo(first.title);
    }
}
