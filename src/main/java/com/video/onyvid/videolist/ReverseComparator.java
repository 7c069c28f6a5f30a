package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Orders items newest first by comparing date values in reverse.
 */
public final class ReverseComparator implements Comparator {
    final StreamVideoFragment fragment;

    public ReverseComparator(StreamVideoFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public int compare(Object o, Object o1) {
        VideoItem a = (VideoItem) o;
        VideoItem b = (VideoItem) o1;
        return b.date.compareTo(a.date);
    }
}
