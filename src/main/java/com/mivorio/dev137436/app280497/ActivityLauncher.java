/*
 * Starts a screen from an activity with the given intent, as a static helper that is never
 * instantiated.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen.
 */
public final class ActivityLauncher {
    /**
     * Private, so the class only serves its static method.
     */
    private ActivityLauncher() {
    }

    /** Throws ActivityNotFoundException when nothing answers the intent. */
    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
