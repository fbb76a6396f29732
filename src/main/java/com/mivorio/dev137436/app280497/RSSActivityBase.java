/*
 * Base for list screens that show one feed's stored items and refresh them through RssService.
 * Subclasses supply the feed URL, the adapter, the item action and the detail activity. onCreate
 * wires up the RecyclerView, and loadFeed then inserts the feed row to get channelId, decides
 * whether a refresh is due, and if so registers responseReceiver and starts the service. A
 * CursorLoader with id 1 queries items by channelId and fills the adapter, so loadFeed has to run
 * before initLoader. When the FEED_PROCESSED broadcast for this URL arrives, the receiver stops
 * the indicator, unregisters itself and stamps last_update.
 */
package com.mivorio.dev137436.app280497;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks, ArticleAdapter.OnItemClickListener, ArticleAdapter.OnItemShareListener {
    /**
     * This screen's feed URL, set in onCreate. Both receivers ignore broadcasts for any other URL.
     */
    private String currentFeedUrl;
    protected ArticleAdapter adapter;
    /**
     * Stays -1 until loadFeed finds the feed row. The item query and the detail intent both use
     * it.
     */
    private long channelId = -1;
    /**
     * Passed to FeedTitles.getTitle for the detail screen's title. This class never assigns it.
     */
    int channelIndex = -1;
    private int errorCount = 0;
    private MenuItem refreshMenuItem;
    protected RecyclerView.LayoutManager layoutManager;
    private int loadCount = 0;
    private int lastErrorCode = 0;
    /**
     * Set when a refresh indicator was requested before the refresh menu item existed.
     * onCreateOptionsMenu then shows the indicator.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    private int retryCount = 0;
    /**
     * Non-null only while a refresh is awaited. loadFeed does nothing while it is set, so a second
     * refresh cannot start on top of the first.
     */
    private RSSResponseReceiver responseReceiver;
    /**
     * Registered in onCreate and onResume and removed in onPause.
     */
    private RSSStartReceiver startReceiver;

    public enum ItemAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    /**
     * If the STARTING extra is true, this only shows the indicator. Otherwise the refresh for this
     * URL is done: the indicator stops, the receiver unregisters so that loadFeed can refresh
     * again, and the feed's last_update is set to now.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // The FEED_STARTING action shows the indicator whatever its URL, unlike the
            // URL-checked cases below.
            if (intent.getAction().equals("com.mivorio.dev137436.app280497.intent.action.FEED_STARTING")) {
                RSSActivityBase.this.startRefreshAnimation();
            } else if (url != null && url.equals(RSSActivityBase.this.currentFeedUrl)) {
                if (starting) {
                    RSSActivityBase.this.startRefreshAnimation();
                    return;
                }
                RSSActivityBase.this.stopRefreshAnimation();
                RSSActivityBase.this.unregisterResponseReceiver();
                String now = DateUtils2.getCurrentDateString();
                ContentResolver resolver = RSSActivityBase.this.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("last_update", now);
                // loadFeed blanked last_update when the refresh began. Writing the current time
                // here starts the five-minute wait that loadFeed checks.
                resolver.update(FeedContract.FeedsTable.CONTENT_URI, values, "_id=?", new String[]{"" + RSSActivityBase.this.channelId});
            }
        }
    }

    /**
     * Shows the indicator when a FEED_STARTING broadcast names this screen's URL, even if the
     * refresh was started elsewhere.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(RSSActivityBase.this.currentFeedUrl)) {
                RSSActivityBase.this.startRefreshAnimation();
            }
        }
    }

    protected abstract ArticleAdapter createAdapter();

    protected abstract String getAnalyticsTitle();

    protected abstract String getAnalyticsType();

    protected abstract String getFeedUrl();

    protected abstract ItemAction getItemAction();

    protected abstract Intent getUpIntent();

    /**
     * Its result is sent to RssService as the MEDIA_SUPPORT extra.
     */
    protected abstract boolean isMediaSupported();

    /**
     * Called from stopRefreshAnimation, which runs on every onPause whether or not a refresh was
     * running.
     */
    protected abstract void onRefreshStopped();

    /**
     * Called only when loadFeed runs with forced false and a refresh is due.
     */
    protected abstract void showProgress();

    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract Class<?> getDetailActivityClass();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = createAdapter();
        if (this.adapter != null) {
            this.recyclerView.setAdapter(this.adapter);
        }
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }
        // The URL is set before the receivers and loadFeed run, because they compare against it or
        // send it.
        currentFeedUrl = getFeedUrl();
        registerStartReceiver();
        // loadFeed runs before initLoader so that channelId holds the feed row id when
        // onCreateLoader builds its query.
        loadFeed(false);
        // With a null or empty URL no loader is started, and the adapter never gets a cursor.
        if (!(currentFeedUrl == null || currentFeedUrl.equals(""))) {
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdLoader.setupAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, false);
    }

    /**
     * The null check matters because on a fresh start both onCreate and onResume call this.
     * Without it the receiver would be registered twice.
     */
    private void registerStartReceiver() {
        if (this.startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280497.intent.action.FEED_STARTING");
            filter.addCategory("android.intent.category.DEFAULT");
            this.startReceiver = new RSSStartReceiver();
            registerReceiver(this.startReceiver, filter);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // refreshMenuItem stays null if the menu has no refresh item. In that case a requested
        // indicator waits in refreshPending.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.refreshPending) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // On a first start, onCreate may already have begun a refresh. The non-null
        // responseReceiver then makes this loadFeed call do nothing.
        registerStartReceiver();
        loadFeed(false);
    }

    /**
     * Removes both receivers, the indicator and the service. A refresh cut short here leaves
     * last_update blank, because loadFeed cleared it and nothing in this class sets it again, so
     * the next loadFeed treats the feed as due.
     */
    protected void onPause() {
        super.onPause();
        if (this.startReceiver != null) {
            unregisterReceiver(this.startReceiver);
            this.startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshAnimation();
        stopService(new Intent(this, RssService.class));
    }

    protected void onStop() {
        super.onStop();
    }

    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                // The new cursor replaces the one the adapter held.
                this.adapter.swapCursor(cursor);
                return;
            default:
                return;
        }
    }

    public void onLoaderReset(android.support.v4.content.Loader loader) {
        this.adapter.swapCursor(null);
    }

    /**
     * Uses channelId as it is when the loader is first created. The projection and the unsorted
     * channel_id query match those in RSSContentActivity, so adapter positions line up with pager
     * positions there.
     */
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "title", "summary", "description", "content", "link", "media_link", "pubdate", "_data",
                "thumb"};
        String[] selectionArgs = new String[]{Long.toString(this.channelId)};
        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI, projection, "channel_id = ?", selectionArgs, null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced load skips the five-minute check. It still does nothing while a refresh
                // is in flight.
                loadFeed(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * position only decides whether to share. The cursor is read at its current row, so the caller
     * must already have moved it to the item. The text is "link: title" when both are non-empty
     * (link L, title T gives "L: T"); otherwise it is the link alone, which may be null or empty.
     */
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            if (link != null && !link.equals("") && title != null && !title.equals("")) {
                link = link + ": " + title;
            }
            intent.putExtra("android.intent.extra.TEXT", link);
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    /**
     * Browser mode opens the link directly and shows a toast if no app can handle it. Both in-app
     * modes start the detail activity class with FLAG_ACTIVITY_CLEAR_TOP and differ only in
     * OPEN_LINK_IN_APP. The extras below are the ones RSSContentActivity.onCreate reads, and
     * POSITION becomes its pager index.
     */
    public final void onItemClick(Cursor cursor, int position) {
        if (position >= 0) {
            Intent newActivityIntent = null;
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            switch (getItemAction()) {
                case OPEN_LINK_IN_BROWSER:
                    try {
                        BrowserLauncher.openUrl(this, link);
                        return;
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                        return;
                    }
                case OPEN_LINK_IN_APP:
                    newActivityIntent = new Intent(this, getDetailActivityClass());
                    newActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newActivityIntent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case SHOW_RSS_CONTENT:
                    newActivityIntent = new Intent(this, getDetailActivityClass());
                    newActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newActivityIntent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
            }
            if (newActivityIntent != null) {
                newActivityIntent.putExtra("POSITION", position);
                newActivityIntent.putExtra("CHANNELID", this.channelId);
                newActivityIntent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitles.getTitle(this, this.channelIndex));
                newActivityIntent.putExtra("SUPPRESS_ADMOB", false);
                newActivityIntent.putExtra("SUPPRESS_ADS", false);
                newActivityIntent.putExtra("UP_INTENT", getUpIntent());
                newActivityIntent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                newActivityIntent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83155);
                try {
                    ActivityLauncher.start(this, newActivityIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    public final void loadFeed(boolean forced) {
        boolean mediaSupport = true;
        // Nothing happens while a refresh is in flight (responseReceiver set) or when the URL is
        // null or empty. refreshDue becomes 1 to refresh, or 0 to skip.
        if (this.responseReceiver == null && currentFeedUrl != null && !currentFeedUrl.equals("")) {
            int refreshDue;
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", currentFeedUrl);
            values.put("link", currentFeedUrl);
            // The returned URI is queried for the feed row, and its id becomes channelId. If the
            // query finds no row, nothing refreshes and channelId keeps its old value.
            Uri result = resolver.insert(FeedContract.FeedsTable.CONTENT_URI, values);
            String now = DateUtils2.getCurrentDateString();
            Cursor feedCursor = resolver.query(result, null, null, null, null);
            if (feedCursor == null || !feedCursor.moveToFirst()) {
                refreshDue = 0;
                if (feedCursor != null) {
                    feedCursor.close();
                }
            } else {
                this.channelId = ContentUris.parseId(result);
                if (!forced) {
                    String lastCheck = feedCursor.getString(feedCursor.getColumnIndexOrThrow("last_update"));
                    if (lastCheck == null || lastCheck.equals("")) {
                        refreshDue = 1;
                    } else {
                        Date lastCheckDate = DateUtils2.parse(lastCheck);
                        if (lastCheckDate != null) {
                            // Refresh only once the last update is more than five minutes old
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastCheckDate);
                            // For example, a last update at 10:00 gives 10:05. At 10:04 compareTo
                            // is positive, so nothing refreshes; at 10:06 it is negative, so the
                            // feed refreshes. Exactly 10:05 gives 0, which means no refresh.
                            cal.add(Calendar.MINUTE, 5);
                            Date lastCheckMaxDate = cal.getTime();
                            Date nowDate = DateUtils2.parse(now);
                            // Stays -1, and so counts as due, if either date is null.
                            int comparison = -1;
                            if (lastCheckMaxDate != null && nowDate != null) {
                                comparison = lastCheckMaxDate.compareTo(nowDate);
                            }
                            if (comparison < 0) {
                                refreshDue = 1;
                            } else {
                                refreshDue = 0;
                            }
                        } else {
                            // A last_update that cannot be parsed counts as due.
                            refreshDue = 1;
                        }
                    }
                } else {
                    refreshDue = 1;
                }
                feedCursor.close();
            }
            if (refreshDue != 0) {
                if (!forced) {
                    showProgress();
                }
                IntentFilter responseFilter = new IntentFilter("com.mivorio.dev137436.app280497.intent.action.FEED_PROCESSED");
                responseFilter.addCategory("android.intent.category.DEFAULT");
                this.responseReceiver = new RSSResponseReceiver();
                // Registering before startService means the FEED_PROCESSED broadcast has a
                // listener, and the non-null field marks the refresh as in flight.
                registerReceiver(this.responseReceiver, responseFilter);
                ContentValues updateRecord = new ContentValues();
                // A blank last_update makes an interrupted refresh count as due on the next
                // loadFeed. The receiver writes the real time once the feed is processed.
                updateRecord.put("last_update", "");
                resolver.update(FeedContract.FeedsTable.CONTENT_URI, updateRecord, "_id=?", new String[]{"" + this.channelId});
                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", currentFeedUrl);
                intent.putExtra("CHANNEL_ID", this.channelId);
                if (!isMediaSupported()) {
                    mediaSupport = false;
                }
                intent.putExtra("MEDIA_SUPPORT", mediaSupport);
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    /**
     * Nulling the field lets a later loadFeed start a new refresh and makes repeat calls do
     * nothing.
     */
    protected final void unregisterResponseReceiver() {
        if (this.responseReceiver != null) {
            unregisterReceiver(this.responseReceiver);
            this.responseReceiver = null;
        }
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. If the menu is not built yet,
     * the request is kept in refreshPending.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    /**
     * Also clears refreshPending, so an indicator requested before the menu existed is cancelled.
     */
    protected final void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        onRefreshStopped();
        this.refreshPending = false;
    }

    /**
     * Passes the toolbar background colour to the adapter if one was created.
     */
    protected void onToolbarColorsReady(int backColor, int textColor) {
        if (this.adapter != null) {
            this.adapter.setToolbarColor(backColor);
        }
    }
}
