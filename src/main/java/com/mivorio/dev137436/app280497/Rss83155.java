/*
 * Shows an RSS feed list by filling in the hooks of RSSActivityBase: the feed URL and titles come
 * from string resources, images are shown at 16:9, tapping an item opens
 * RSSClassicContentActivity, and a swipe on the refresh layout reloads the feed. The base class
 * calls showProgress and onRefreshStopped around loading, and these drive the swipe indicator.
 */
package com.mivorio.dev137436.app280497;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss83155 extends RSSActivityBase {

    /**
     * Static and created lazily in getItemBindingUtils, so one instance is shared by every
     * instance of this activity.
     */
    private static DefaultItemBindingUtils bindingUtils;
    private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();

    private boolean showImages = true;
    /**
     * Package-visible and not final, so code in the same package can change what tapping an item
     * does.
     */
    ItemAction itemAction = ItemAction.SHOW_RSS_CONTENT;

    /* Parent overrides */
    @Override
    protected final ItemAction getItemAction() {
        return itemAction;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83155_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {return showImages;}

    /**
     * The showImages flag passed here is the same one isMediaSupported reports, keeping image
     * layout and media support in step.
     */
    @Override
    protected final ContentLayoutConfig createAdapter() {
        return new ContentLayoutConfig(this, this, this,
                   showImages, "16:9");
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss83155_activity_title);
    }

    @Override
    protected final void showProgress() {
        // The swipe layout is looked up in onCreate and may be missing from the layout, so both
        // refresh hooks check for null.
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected final void onRefreshStopped() {
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is allowed only when the "material" feature check passes.
        return parentChecker.isFeatureEnabled(this, "material");
    }

    @Override
    protected final Intent getUpIntent() {
        Intent home = new Intent(this, Rss83155.class);
        // CLEAR_TOP brings back an existing instance of this activity instead of stacking a new
        // one, and the HomeAsUp extra marks the launch as up navigation.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.putExtra("HomeAsUp", true);
        return home;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if(bindingUtils == null) {
            bindingUtils = new DefaultItemBindingUtils();
        }
        return bindingUtils;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, which is where the layout is expected to be set, so the
        // toolbar and swipe container can be found.
        setToolbarTitle(R.string.Rss83155_activity_title);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if(swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A swipe asks the base class to load the feed again, and onRefreshStopped
                    // clears the indicator when loading ends.
                    loadFeed(true);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The list menu is inflated before calling super, so anything the base class adds comes
        // after these items.
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
