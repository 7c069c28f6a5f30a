/*
 * Orders video items by their dateTaken strings in reverse String order; the constructor ignores
 * the fragment it is given.
 */
package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

public final class DateComparator implements Comparator<VideoItem> {
  public DateComparator(VideoListFragment fragment) {}
  
  // Newest first
  @Override
  public final int compare(VideoItem first, VideoItem second) {
    return second.dateTaken.compareTo(first.dateTaken);
  }
}
