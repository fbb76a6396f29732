/*
 * Runnable that starts a stored animation on a view, but skips the start if the view was
 * collected, is GONE, or the animation is null.
 */
package com.mivorio.dev137436.app280497;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view unless the view is gone.
 */
final class AnimationStarter implements Runnable
{
    /**
     * Held weakly so a pending run does not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation)
    {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        // Read once so the null check and the start use the same view.
        final View view = viewRef.get();
        final Animation anim = animation;
        if (view != null && anim != null && view.getVisibility() != View.GONE)
        {
            view.startAnimation(anim);
        }
    }
}
