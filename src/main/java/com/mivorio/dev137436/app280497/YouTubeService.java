/*
 * Differs from RssService only in where rows go and how an entry becomes a row. Its refresh dates
 * are kept under a name of its own.
 */
package com.mivorio.dev137436.app280497;

import android.content.ContentValues;
import android.net.Uri;

/**
 * RssService for a YouTube channel feed: the same fetch, parse and broadcasts, with each entry
 * stored as a video (FeedContract.Items) keyed by its yt:videoId, its picture and text taken from
 * media:group. YouTubeActivityBase starts it with REMOVE_ITEMS_NOT_IN_FEED, so videos that left
 * the feed are deleted.
 */
public class YouTubeService extends RssService {
    private static final String[] COLUMNS = {"video_id", "title", "description", "pubdate", "thumb", "channel_id", "last_update"};

    @Override
    protected Uri getItemsUri() {
        return FeedContract.Items.CONTENT_URI;
    }

    @Override
    protected String getRefreshDatesName() {
        return "com.mivorio.dev137436.app280497.YouTubeRefreshDates";
    }

    @Override
    protected ContentValues toItemValues(ContentValues entry) {
        ContentValues values = new ContentValues();
        // Only these columns are copied: any other key in the parsed entry is dropped, and a
        // missing one is stored as null.
        for (String column : COLUMNS) {
            values.put(column, entry.getAsString(column));
        }
        // Replaces the string the loop copied, so channel_id is stored as a number.
        values.put("channel_id", entry.getAsLong("channel_id"));
        return values;
    }
}
