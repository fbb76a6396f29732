/*
 * Lists the moments, relative to an interstitial, at which the caller's action may be run.
 */
package com.mivorio.dev137436.app280497;

/**
 * When an interstitial runs the caller's action: before the ad shows, right after it shows, when
 * it is closed, or when it is closed or fails. An ad that does not show runs the action at once.
 */
public enum AdDisplayTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
