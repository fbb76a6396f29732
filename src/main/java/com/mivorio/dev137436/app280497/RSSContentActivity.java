/*
 * Base for detail screens that page through one feed's items in a ViewPager. onCreate reads the
 * extras that RSSActivityBase.onItemClick sets, builds the pager from the subclass's
 * createViewPager and createPagerAdapter, and starts loader 1. The loaded cursor is swapped into
 * the adapter, and on the first load only the pager jumps to the tapped position. The menu comes
 * from the subclass's getOptionsMenuResId, plus a share item added here. Up starts UP_INTENT when
 * one was passed.
 */
package com.mivorio.dev137436.app280497;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    private long channelId = 0;
    protected CursorPagerAdapter pagerAdapter;
    private int position = -1;
    private boolean suppressAdmob;
    private boolean suppressAds;
    String feedTitle = "";
    int currentIndex = -1;
    private boolean onlyShowItemsInFeed = false;
    boolean openLinkInApp = false;
    private Intent upIntent;
    protected ViewPager viewPager;

    protected String getActivityTitleForAnalytics() {
        return this.feedTitle;
    }

    /**
     * Returns the first of content, description or summary that is non-null and non-empty. summary
     * is returned even when empty, and a null summary becomes "". For example, content "" and
     * description "D" gives "D".
     */
    protected static String getContentText(Cursor cursor) {
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (content != null && !content.equals("")) {
            return content;
        }
        content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        if (content == null) {
            return "";
        }
        return content;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without any extras, position stays -1 and channelId stays 0, so the pager does not
            // jump. A missing POSITION key inside existing extras gives 0.
            this.position = extras.getInt("POSITION", 0);
            this.channelId = extras.getLong("CHANNELID", -1);
            this.feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            this.openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            this.suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            this.suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            this.upIntent = (Intent) extras.getParcelable("UP_INTENT");
            this.onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }
        if (this.feedTitle == null) {
            this.feedTitle = "";
        }
        setToolbarTitle(this.feedTitle);
        this.viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive.
        this.viewPager.setOffscreenPageLimit(2);
        this.pagerAdapter = createPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        // The loader uses channelId and onlyShowItemsInFeed, which is why the extras are read
        // first.
        getSupportLoaderManager().initLoader(1, null, this);
        if (!this.suppressAds) {
            AdLoader.setupAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, this.suppressAdmob);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    public final void onPageSelected(int position) {
    }

    public final void onPageScrollStateChanged(int state) {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getOptionsMenuResId(), menu);
        // The share item is added in code, so it appears whichever menu resource
        // getOptionsMenuResId picks.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With no up intent, the base class handles Up.
                if (this.upIntent != null) {
                    ActivityLauncher.start(this, this.upIntent);
                    consumed = true;
                    break;
                }
                consumed = super.onOptionsItemSelected(item);
                break;
            case R.id.share:
                consumed = true;
                String title = "";
                String link = "";
                Intent intent = null;
                // Shares the row at the pager's current page. The text is "title: link", or just
                // the link when the title is null or empty; title T and link L give "T: L". The
                // intent starts without a chooser.
                int position = this.viewPager.getCurrentItem();
                Cursor cursor = this.pagerAdapter.getCursor();
                if (position >= 0 && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(position);
                    title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    if (title == null) {
                        title = "";
                    } else if (!title.equals("")) {
                        title = title + ": ";
                    }
                    intent.putExtra("android.intent.extra.TEXT", title + link);
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * The query is narrowed only when onlyShowItemsInFeed is set and the RssRefreshDates
     * preferences hold a date for this channel. The key is the channel id in decimal, so channel
     * 42 reads key "42", and items then need last_update at or after that stored string by SQL >=.
     */
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data",
                "thumb"};
        String where = "channel_id = ?";
        String lastUpdate = null;
        String[] selectionArgs = new String[]{Long.toString(this.channelId)};
        if (this.onlyShowItemsInFeed) {
            SharedPreferences lastRefreshDates = getSharedPreferences("com.mivorio.dev137436.app280497.RssRefreshDates", MODE_PRIVATE);
            if (lastRefreshDates != null) {
                lastUpdate = lastRefreshDates.getString(selectionArgs[0], null);
            }
            if (lastUpdate != null) {
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append("channel_id = ?");
                whereBuilder.append(" AND last_update >= ?");
                where = whereBuilder.toString();
                selectionArgs = new String[]{selectionArgs[0], lastUpdate};
            }
        }
        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, where, selectionArgs, null);
    }

    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                if (this.pagerAdapter != null) {
                    this.pagerAdapter.swapCursor(cursor);
                }
                if (this.viewPager != null && this.position != -1) {
                    // Only the first load moves the pager to the position passed in the intent,
                    // without animation. Later cursor swaps keep the page the user is on.
                    this.viewPager.setCurrentItem(this.position, false);
                    this.position = -1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Takes the cursor away from the pager adapter when the loader is reset.
        this.pagerAdapter.swapCursor(null);
    }

    protected abstract int getOptionsMenuResId();

    protected abstract CursorPagerAdapter createPagerAdapter();

    protected abstract ViewPager createViewPager();

    public void onClick(View v) {
    }
}
