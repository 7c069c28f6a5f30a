/*
 * Plain mutable pair of a label and an enabled flag.
 */
package com.video.onyvid.model;

public final class TrackState {

    public String label;
    public boolean enabled;

}
