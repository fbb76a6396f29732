/*
 * Holds an activity and an intent and starts that screen through ActivityLauncher when run, so the
 * start can be handed on as a Runnable.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run, e.g. after an interstitial ad.
 */
final class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // An ActivityNotFoundException from the launcher reaches whoever runs this.
        ActivityLauncher.start(activity, intent);
    }
}
