/*
 * Orders video items by date in descending natural order, by swapping the operands of compareTo;
 * the fragment field is only stored.
 */
package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

public final class ReverseComparator implements Comparator<VideoItem> {
    final StreamVideoFragment fragment;

    public ReverseComparator(StreamVideoFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public int compare(VideoItem first, VideoItem second) {
        return second.date.compareTo(first.date);
    }
}
