/*
 * Lets AudioFocusHandler tell its listener when the app gains or loses audio focus.
 */
package com.mivorio.dev137436.app280497;

/**
 * Told by AudioFocusHandler when the app gains or loses audio focus.
 */
public interface AudioFocusCallback {
    void onFocusGained();

    /** canDuck: the loss lets the app keep playing quietly. */
    void onFocusLost(boolean canDuck);
}
