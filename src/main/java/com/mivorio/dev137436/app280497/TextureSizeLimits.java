/*
 * Shares two static values across the app. Both read 0 until they are set, so a reader has to
 * treat 0 as unknown.
 */
package com.mivorio.dev137436.app280497;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout found it (0 until then).
 */
final class TextureSizeLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureSizeLimits() {
    }
}
