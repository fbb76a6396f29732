/*
 * Fills the base class's hooks: a FeedAdapter, the feed address from resources, the layout and the
 * menu. The title is set once the base has created the screen.
 */
package com.mivorio.dev137436.app280497;

import android.os.Bundle;
import android.view.Menu;

/**
 * The YouTube section: the videos of one channel feed.
 */
public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter(this);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.YouTubeActivity_feed_url);
    }

    @Override
    protected void onRefreshPrepared() {
    }

    @Override
    protected void onRefreshStopped() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.YouTubeActivity_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        // The base's handling still runs after the YouTube items are inflated, and its answer
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
