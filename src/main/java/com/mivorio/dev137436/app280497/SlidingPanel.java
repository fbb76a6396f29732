/*
 * A LinearLayout that reads an animation duration from its SlidingPanel XML attributes and loads a
 * fade animation once at construction. hideOnEndListener sets the panel to GONE when an animation
 * it is attached to ends. SavedState writes the panel's visibility after the superclass state in a
 * Parcel and reads it back in the same order.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * The default of 300 matches the fallback passed to getInt in the constructor.
     */
    private int animationDuration = 300;
    private boolean isAnimating = false;

    private Animation slideAnimation = null;

    /**
     * GONE both hides the panel and removes it from layout, and this happens only after the
     * animation finishes.
     */
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(final Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }
    };

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Attributes are resolved with no default style attribute and no default style resource
        // (both 0).
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.Styleable.SlidingPanel, 0, 0);

        // 300 is used when the attribute is absent.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        // The animation is loaded once here and kept in the field for reuse.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {

        int visibility;

        private SavedState(final Parcel in) {
            super(in);
            // Fields must be read in the same order writeToParcel writes them: superclass state
            // first, then visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * CREATOR is the static field that Parcelable requires in order to rebuild SavedState
         * instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
