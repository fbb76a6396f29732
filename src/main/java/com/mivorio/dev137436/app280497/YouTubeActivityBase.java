/*
 * Base activity for a feed screen. Subclasses supply the feed URL, the adapter and the refresh
 * hooks, and this class shows the feed's stored items in a RecyclerView through a cursor loader.
 * refreshFeed inserts the feed row and reads its last_update. When more than five minutes have
 * passed, or the user forces it, it registers a receiver for FEED_PROCESSED, blanks last_update
 * and starts YouTubeService with the URL and channel id. The receivers toggle the refresh
 * indicator for broadcasts about this screen's URL, and a finished broadcast stamps last_update. A
 * non-null responseReceiver marks a refresh in flight and blocks new ones.
 */
package com.mivorio.dev137436.app280497;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements
        LoaderManager.LoaderCallbacks {

    /**
     * This screen's feed URL, set in onCreate. The receivers compare against it.
     */
    private String feedUrl = null;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    protected FeedAdapter adapter;

    /**
     * -1 means the theme is not yet resolved; onCreate fills it from AppColors only in that case.
     */
    int themeId = -1;

    /**
     * This is the row id of the feed in the feeds table, parsed from the insert URI in
     * refreshFeed. It stays -1 until then and is used in the loader's selection.
     */
    private long channelId = -1;

    private int pageCount = 0;
    private int pageSize = 0;
    private int pageOffset = 0;
    private int pageLimit = 0;

    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;

    private MenuItem refreshMenuItem;
    /**
     * This flag remembers a showRefreshing call made before the menu existed, so
     * onCreateOptionsMenu can show the indicator once refreshMenuItem is set.
     */
    private boolean refreshPending;

    protected abstract FeedAdapter createAdapter();

    protected abstract String getFeedUrl();

    protected abstract void onRefreshPrepared();

    protected abstract void onRefreshStopped();

    public class YouTubeStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String url = intent.getStringExtra("URL");
            if (url != null) {
                // Broadcasts for other feeds are ignored; only a URL equal to this screen's
                // feedUrl shows the indicator.
                if (url.equals(feedUrl)) {
                    showRefreshing();
                }
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String url = intent.getStringExtra("URL");
            // A STARTING value of true means processing has begun; false or absent means it has
            // finished.
            final boolean starting = intent.getBooleanExtra(
                    "STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev137436.app280497.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else if (url != null) {
                if (url.equals(feedUrl)) {
                    if (starting) {
                        showRefreshing();
                    } else {
                        // Unregistering clears responseReceiver, which lets refreshFeed start
                        // another refresh later.
                        hideRefreshing();
                        unregisterResponseReceiver();
                        final String formattedDate = DateUtils2.getCurrentDateString();
                        final ContentResolver resolver = getContentResolver();
                        final ContentValues values = new ContentValues();
                        values.put("last_update", formattedDate);
                        // This stamps the current date into this channel's last_update, which the
                        // next refreshFeed measures the five-minute window from.
                        resolver.update(FeedContract.FeedsTable.CONTENT_URI, values,
                                BaseColumns._ID + "=?",
                                new String[] { channelId + "" });
                    }
                }
            }
        }
    }

    private void registerStartReceiver() {
        // The guard keeps the calls from both onCreate and onResume from registering a second
        // receiver.
        if (startReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app280497.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /*
     * Refresh depends upon the amount of time since the last refresh.
     */
    public final void refreshFeed(final boolean overrideRefreshDate) {
        // A non-null responseReceiver means a refresh is still waiting for FEED_PROCESSED, so the
        // call returns without doing anything.
        if (responseReceiver == null) {
            // A null or empty URL skips the refresh entirely.
            if (feedUrl != null && !feedUrl.equals("")) {
                final ContentResolver resolver = getContentResolver();
                final ContentValues newChannelValues = new ContentValues();
                newChannelValues.put("title", feedUrl);
                newChannelValues.put("link", feedUrl);
                // channelId is parsed from the URI this insert returns, and that URI is queried
                // for the row's last_update.
                final Uri insertUri = resolver.insert(FeedContract.FeedsTable.CONTENT_URI,
                        newChannelValues);
                boolean isTimeToRefresh = false;

                final String formattedDate = DateUtils2.getCurrentDateString();

                final Cursor feedCursor = resolver.query(insertUri, null, null,
                        null, null);
                // If the query returns no row, channelId is left unchanged and isTimeToRefresh
                // stays false, so no refresh starts.
                if (feedCursor != null && feedCursor.moveToFirst()) {
                    channelId = ContentUris.parseId(insertUri);
                    if (!overrideRefreshDate) {
                        final String lastRefreshDate = feedCursor
                                .getString(feedCursor
                                        .getColumnIndexOrThrow("last_update"));
                        // A missing, empty or unparseable last_update counts as due; the empty
                        // value is also what an in-progress refresh writes below.
                        if (lastRefreshDate == null
                                || lastRefreshDate.equals("")) {
                            isTimeToRefresh = true;
                        } else {
                            final Date lastRefresh = DateUtils2
                                    .parse(lastRefreshDate);
                            if (lastRefresh == null) {
                                isTimeToRefresh = true;
                            } else {
                                final Calendar cal = Calendar.getInstance();
                                cal.setTime(lastRefresh);
                                // Example: a last update at 10:00 gives a due time of 10:05. At
                                // 10:04 compareTo is positive and nothing happens; at exactly
                                // 10:05 it is 0, still not due; at 10:06 it is negative and a
                                // refresh starts.
                                cal.add(Calendar.MINUTE, 5);
                                final Date dueDate = cal.getTime();
                                final Date currentDate = DateUtils2
                                        .parse(formattedDate);
                                // The current time goes through the same formatting and parsing as
                                // stored dates. If either parse fails, result is -1 and a refresh
                                // is forced.
                                final int result = (dueDate == null || currentDate == null) ? -1
                                        : dueDate.compareTo(currentDate);
                                if (result < 0) {
                                    isTimeToRefresh = true;
                                }
                            }
                        }
                    } else {
                        isTimeToRefresh = true;
                    }
                    feedCursor.close();
                } else if (feedCursor != null) {
                    feedCursor.close();
                }
                if (isTimeToRefresh) {
                    // onRefreshPrepared runs only for automatic refreshes, not for the menu-forced
                    // one.
                    if (!overrideRefreshDate) {
                        onRefreshPrepared();
                    }
                    // The receiver is registered before the service starts, so a FEED_PROCESSED
                    // broadcast sent soon after starting is not missed.
                    final IntentFilter filter = new IntentFilter(
                            "com.mivorio.dev137436.app280497.intent.action.FEED_PROCESSED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    responseReceiver = new YouTubeResponseReceiver();
                    registerReceiver(responseReceiver, filter);

                    // Blanking last_update means that if this refresh never finishes, the next
                    // refreshFeed treats the row as due.
                    final ContentValues dateValues = new ContentValues();
                    dateValues.put("last_update", "");
                    resolver.update(FeedContract.FeedsTable.CONTENT_URI, dateValues,
                            BaseColumns._ID + "=?",
                            new String[] { channelId + "" });

                    final Intent intent = new Intent(this, YouTubeService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    intent.putExtra(
                            "REMOVE_ITEMS_NOT_IN_FEED", true);
                    startService(intent);
                } else {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    /**
     * The null check makes repeated calls do nothing; clearing the field is what lets refreshFeed
     * run again.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshing() {
        if (refreshMenuItem != null) {
            // This replaces the refresh action's icon with the refresh_progress layout while a
            // refresh runs.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    protected final void hideRefreshing() {
        if (refreshMenuItem != null) {
            // A null action view restores the normal refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // onRefreshStopped is called on every hide, including the one in onPause.
        onRefreshStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // feedUrl is set before the receivers are registered and refreshFeed runs, because both
        // compare against it.
        feedUrl = getFeedUrl();

        if (themeId == -1) {
            themeId = AppColors.getThemeId(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        registerStartReceiver();
        // The first refresh runs before the loader starts, so channelId is normally set when
        // onCreateLoader builds its selection; if no feed row was found, it is still -1.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 matches the only case handled in onLoadFinished.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.setupAd(this, adLayout, AdConfig.AdPlacement.NONE, false);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(final int loaderId, final Bundle bundle) {
        final String[] projection = { "_id", "title",
                "video_id", "description",
                "pubdate", "thumb" };
        // Items are filtered to this channel. If a date is stored under the channel id in the
        // YouTubeRefreshDates preferences, only items with last_update at or after it are kept.
        String selection = "channel_id = ?";
        final String channelIdString = Long.toString(channelId);
        String[] selectionArgs = { channelIdString };

        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app280497.YouTubeRefreshDates", MODE_PRIVATE);
        String lastRefreshDate = null;
        if (prefs != null) {
            lastRefreshDate = prefs.getString(channelIdString, null);
        }
        if (lastRefreshDate != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[] { channelIdString, lastRefreshDate };
        }

        return new android.support.v4.content.CursorLoader(this, FeedContract.Items.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The item is looked up on each menu creation, and a refresh that started earlier is shown
        // now through refreshPending.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(final android.support.v4.content.Loader loader) {
        // Passing null detaches the adapter from the cursor the loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(final android.support.v4.content.Loader loader, final Object data) {
        final Cursor cursor = (Cursor) data;
        // Only loader 1 is handled; any other id leaves the adapter unchanged.
        switch (loader.getId()) {
        case 1:
            adapter.swapCursor(cursor);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The menu refresh bypasses the five-minute check, but it still does nothing while
            // responseReceiver is set.
            refreshFeed(true);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This releases the start receiver registered in onCreate or onResume, so each
        // registration is paired with an unregistration.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        hideRefreshing();

        final Intent intent = new Intent(this, YouTubeService.class);
        // The service is stopped whenever the screen pauses, whether or not a refresh was running.
        stopService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        // A refresh is tried on each resume, still limited by the five-minute window.
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
