/*
 * Orders video items by file name using case-sensitive String order, ascending; the constructor
 * ignores its fragment argument.
 */
package com.video.onyvid.videolist;

import com.video.onyvid.model.VideoItem;

import java.util.Comparator;

public final class FileNameComparator implements Comparator<VideoItem> {
  public FileNameComparator(VideoListFragment fragment) {}
  
  @Override
  public final int compare(VideoItem first, VideoItem second) {
    return first.fileName.compareTo(second.fileName);
  }
}
