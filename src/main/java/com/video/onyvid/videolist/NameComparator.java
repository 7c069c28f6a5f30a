package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Orders stream items by their name, the path, ascending and case-sensitive.
 */
public final class NameComparator implements Comparator<VideoItem> {
    final StreamVideoFragment fragment;

    public NameComparator(StreamVideoFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public int compare(VideoItem first, VideoItem second) {
        return first.path.compareTo(second.path);
    }
}
