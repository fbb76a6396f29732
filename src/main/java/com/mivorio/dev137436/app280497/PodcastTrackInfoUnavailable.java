/*
 * Runnable that closes dialog 3 and shows a long toast. It does not stop the refresh animation and
 * does not touch any track info field.
 */
package com.mivorio.dev137436.app280497;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class PodcastTrackInfoUnavailable implements Runnable {
    final Podcast5864 podcast;

    PodcastTrackInfoUnavailable(Podcast5864 podcast) {
       this.podcast = podcast;
    }

    @Override
    public final void run() {
       podcast.removeDialog(3);
       Toast.makeText(podcast, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
 }
