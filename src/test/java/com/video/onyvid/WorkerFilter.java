package com.video.onyvid;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/** Android's own Filter, in place of Robolectric's one that filters on the calling thread. */
@Implements(Filter.class)
public class WorkerFilter {
}
