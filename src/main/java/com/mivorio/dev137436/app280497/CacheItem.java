/*
 * Holds one uri's cache entry as plain public fields, with a Status enum that maps each download
 * or playback state to a string resource for display.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;

/**
 * What the cache records for one uri: its status, whether its file is cached, the file's path and the
 * saved play position.
 */
public final class CacheItem {

    public enum Status {
        NONE(R.string.cache_status_none), QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading), DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled), ERROR(R.string.cache_status_error),
        /**
         * READY and STOPPED reuse the NONE label, so these three states read the same on screen.
         */
        READY(R.string.cache_status_none), PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming), PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_none);

        private final int labelResId;

        Status(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The text a screen shows for this state. */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public Status status = Status.NONE;
    public boolean cached;
    public String path = "";
    /**
     * A new item starts with status NONE, no cached file, an empty path and a position of -1.
     */
    public int position = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
