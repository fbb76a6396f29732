/*
 * Lets a screen cancel a running info query without knowing its type.
 */
package com.mivorio.dev137436.app280497;

/**
 * A running query for a track's info (stream status or asset tags) that the screen can cancel.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
