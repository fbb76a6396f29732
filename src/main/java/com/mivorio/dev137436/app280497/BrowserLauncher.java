/*
 * Starts an ACTION_VIEW intent for a URL so that another app shows it.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in whichever app views it, outside this app.
 */
public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /** Throws ActivityNotFoundException when nothing can view the URL. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // This flag is needed when the context is not an Activity, such as the application
        // context, or startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
