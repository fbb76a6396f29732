/*
 * Configures ContentLayoutConfig for YouTube videos: the click listener reads the row's video_id
 * and passes an app URI and a web URL built from it to StoreLinkUtils.openLink, and rows bind
 * through one shared DefaultItemBindingUtils.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.database.Cursor;

/**
 * A YouTube channel's videos in the rows of the feed lists, with 16:9 thumbnails and no share
 * action; a tap opens the video in the YouTube app, or else its web page.
 */
public class FeedAdapter extends ContentLayoutConfig {
    private static final ItemBindingUtils BINDING_UTILS = new DefaultItemBindingUtils();

    public FeedAdapter(final Context context) {
        super(context, new OnItemClickListener() {
            public void onItemClick(Cursor cursor, int position) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
                StoreLinkUtils.openLink(context, "vnd.youtube:" + id, "https://www.youtube.com/watch?v=" + id);
            }

            // Returns the same shared instance as the adapter's override, so both paths bind rows
            // the same way.
            public ItemBindingUtils getItemBindingUtils() {
                return BINDING_UTILS;
            }
        }, null, true, "16:9");
    }

    @Override
    protected ItemBindingUtils getItemBindingUtils() {
        return BINDING_UTILS;
    }
}
