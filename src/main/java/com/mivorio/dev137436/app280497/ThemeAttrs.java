/*
 * Reads values from a context's theme. wrap gives a context with another theme layered over the
 * given one, and the colour getters can then read from that context.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes: the resource an attribute points at, and the colours of a themed context.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource id that the theme attribute attr refers to, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Reference chains are followed to the final resource. An attribute the theme lacks, or a
        // plain value with no resource behind it, gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the themed context, which a toolbar uses for its title. */
    public static int getTitleTextColor(Context context) {
        // A fallback of -1 is 0xFFFFFFFF, opaque white.
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The colour of the themed context's controls, or fallback when it has none. */
    public static int getControlColor(Context context, int fallback) {
        return getColor(context, R.attr.colorControlNormal, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // The TypedArray is pooled, so it is recycled as soon as the colour has been read.
        a.recycle();
        return color;
    }
}
