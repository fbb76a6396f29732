/*
 * Names where a screen's ads go; only NONE is defined.
 */
package com.mivorio.dev137436.app280497;

/**
 * Where a screen's ads are placed.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        NONE
    }
}
