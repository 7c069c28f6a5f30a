package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Orders stream items by their name, the path, ascending and case-sensitive.
 */
public final class NameComparator implements Comparator {
    final StreamVideoFragment fragment;

    public NameComparator(StreamVideoFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public int compare(Object o, Object o1) {
        VideoItem a = (VideoItem) o;
        VideoItem b = (VideoItem) o1;
        return a.path.compareTo(b.path);
    }
}
