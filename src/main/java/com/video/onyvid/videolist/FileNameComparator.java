package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

/**
 * Ascending by file name using String.compareTo, so it is case-sensitive and uppercase sorts
 * before lowercase.
 */
public final class FileNameComparator implements Comparator {
  public FileNameComparator(VideoListFragment fragment) {}
  
  @Override
  public final int compare(Object first, Object second) {
    return ((VideoItem)first).fileName.compareTo(((VideoItem)second).fileName);
  }
}
