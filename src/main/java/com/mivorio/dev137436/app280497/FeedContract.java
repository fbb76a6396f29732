/*
 * Builds content URIs from two authorities: channels and entries sit under the RSS feed authority,
 * and videos under the YouTube one.
 */
package com.mivorio.dev137436.app280497;

import android.net.Uri;

/**
 * The URIs of RSSFeedProvider's tables (channels, entries) and of YouTubeFeedProvider's videos.
 */
public final class FeedContract {
    /**
     * This must match the authority the provider is registered under, or these URIs reach no
     * provider.
     */
    public static final String AUTHORITY = "com.mivorio.dev137436.app280497.provider.RSSFeed";
    public static final String YOUTUBE_AUTHORITY = "com.mivorio.dev137436.app280497.provider.YouTubeFeed";

    private FeedContract() {
    }

    public static final class FeedsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsTable {
        /**
         * DefaultItemBindingUtils appends an entry's _id to this URI to load its saved thumbnail.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }

    /**
     * A YouTube channel feed's videos; the channel itself is a FeedsTable row.
     */
    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + YOUTUBE_AUTHORITY + "/items");
    }
}
