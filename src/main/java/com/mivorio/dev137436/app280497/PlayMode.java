/*
 * Choice between two ways of playing an episode not yet cached.
 */
package com.mivorio.dev137436.app280497;

/**
 * How a podcast episode that is not cached yet is played: streamed, or downloaded into the cache
 * and then played.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
