/*
 * Gives the custom views' attribute arrays a short path of their own, Styleable.SlidingPanel and
 * Styleable.TintableImageView, taken from R.styleable.
 */
package com.mivorio.dev137436.app280497;

/**
 * The custom views' styleables (res/values/attrs.xml).
 */
final class StyleableResources {
    private StyleableResources() {
    }

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
