package com.mivorio.dev137436.app280497;

import android.content.Context;

/**
 * A YouTube channel's videos in the rows of the feed lists, with 16:9 thumbnails and no click or
 * share action.
 */
public class FeedAdapter extends ContentLayoutConfig {
    private static final ItemBindingUtils BINDING_UTILS = new DefaultItemBindingUtils();

    public FeedAdapter(Context context) {
        super(context, null, null, true, "16:9");
    }

    @Override
    protected ItemBindingUtils getItemBindingUtils() {
        return BINDING_UTILS;
    }
}
