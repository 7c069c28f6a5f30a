package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Compares dateTaken strings, not numbers, so a value with fewer digits sorts as though it were
 * smaller; "" sorts last.
 */
public final class DateComparator implements Comparator {
  public DateComparator(VideoListFragment fragment) {}
  
  // Newest first
  @Override
  public final int compare(Object first, Object second) {
    return ((VideoItem)second).dateTaken.compareTo(((VideoItem)first).dateTaken);
  }
}
