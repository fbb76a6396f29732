/*
 * A TextView that always reports itself as focused. It forwards focus and window-focus changes to
 * TextView only when focus is gained, so a loss of focus is never passed to the base class.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context) {
        super(context);
    }

    /**
     * Returning true regardless of real focus means any TextView logic that checks isFocused
     * treats this view as focused.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // A loss of focus is dropped here, so TextView never receives the unfocused change through
        // this path.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        // Window-focus loss is filtered the same way as view focus: only a gain reaches TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
