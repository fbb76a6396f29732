/*
 * Runs the RSS list activity and its detail pager end to end against a local server that serves a
 * temporary copy of the stub feed. Each test opens the list with startList, which waits for the
 * three feed items, and then works on rows laid out by row(). Loaders and image loads finish off
 * the main thread, so results are polled with await or with short loops that sleep and idle the
 * main looper. Tests may rewrite or delete the copied feed and edit items through the content
 * resolver, and the stub files stay untouched.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntSupplier;

import localserver.LocalServer;

/** The RSS list and its detail pager, fed by the local server. */
@RunWith(RobolectricTestRunner.class)
public class Rss83155Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Host host;
    private File feed;

    @Before
    public void setUp() throws Exception {
        // Copies the feed and thumbnail into a folder of this test's own, so edits to rss.xml stay
        // within one test.
        for (String name : new String[]{"rss.xml", "thumb.png"}) {
            Files.copy(new File("stubs/server/www", name).toPath(), folder.getRoot().toPath().resolve(name));
        }
        feed = new File(folder.getRoot(), "rss.xml");
        // The server serves the temporary folder, so only these two files exist on it.
        server = new LocalServer(folder.getRoot(), LocalServer.DEFAULT_PORT).start();
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    private Rss83155 startList() throws InterruptedException {
        // After setup the host is run, and the list is awaited until it holds the three stub
        // items.
        Rss83155 activity = Robolectric.buildActivity(Rss83155.class).setup().get();
        host.run();
        await(activity.adapter::getItemCount, 3);
        return activity;
    }

    /** The loaders query on a background thread: wait for their result to reach the list. */
    static void await(IntSupplier items, int count) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s, idling the main looper each time; the final
        // assertEquals reports the last count seen when the target is never reached.
        for (int i = 0; i < 100 && items.getAsInt() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, items.getAsInt());
    }

    private static RecyclerView.ViewHolder row(Rss83155 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView that was never measured binds no rows; measuring it at exactly 480 by
        // 4000 and laying it out creates holders for the visible positions, and the result is null
        // for a position that was not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedWithDatesAndThumbnailAndSharesAnItem() throws Exception {
        Rss83155 activity = startList();
        View first = row(activity, 0).itemView;
        assertEquals("Third story", text(first, R.id.title));
        assertFalse(text(first, R.id.date).isEmpty());
        // Glide loads the thumbnail once the row has been laid out and is about to draw.
        ImageView thumbnail = (ImageView) first.findViewById(R.id.thumbnail);
        // Each round dispatches onPreDraw again, sleeps 20 ms and idles, for up to about 2 s.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            first.getViewTreeObserver().dispatchOnPreDraw();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(thumbnail.getDrawable());
        // The second row has no thumbnail, so its image view is hidden rather than left empty.
        assertEquals(View.GONE, row(activity, 1).itemView.findViewById(R.id.thumbnail).getVisibility());

        first.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing starts a chooser, and the text to share sits on the wrapped send intent, not on
        // the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://localhost:8337/news/3.html"));
    }

    /** A second feed list with a feed of its own. */
    public static class OtherFeed extends RSSActivityBase {
        /**
         * A second list that reads other.xml, which the test server doesn't have; its details open
         * in the classic content activity and it has no up intent.
         */
        protected ArticleAdapter createAdapter() { return new ContentLayoutConfig(this, this, this, false, "16:9"); }
        protected String getAnalyticsTitle() { return "Other"; }
        protected String getAnalyticsType() { return "RSS"; }
        protected String getFeedUrl() { return "http://localhost:8337/other.xml"; }
        protected ItemAction getItemAction() { return ItemAction.SHOW_RSS_CONTENT; }
        protected Intent getUpIntent() { return null; }
        protected boolean isMediaSupported() { return false; }
        protected void onRefreshStopped() { }
        protected void showProgress() { }
        protected Class<?> getDetailActivityClass() { return RSSClassicContentActivity.class; }
        protected void setContentView() { setContentView(R.layout.rss_main); }
        public ItemBindingUtils getItemBindingUtils() { return new DefaultItemBindingUtils(); }
    }

    @Test
    public void aListOpenedAfterAnotherFeedsListStillRefreshesItsOwnFeed() throws Exception {
        Rss83155 activity = startList();
        // The second list is set up before the first one refreshes, to check that the first keeps
        // its own feed URL.
        Robolectric.buildActivity(OtherFeed.class).setup();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The URL handed to the started service must be the first list's feed resource, not
        // other.xml.
        assertEquals(app.getString(R.string.Rss83155_rss_feed_url), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void refreshFetchesAgainOnlyWhenForcedWithinFiveMinutes() throws Exception {
        Rss83155 activity = startList();
        // A non-forced load right after the first fetch starts no service.
        activity.loadFeed(false);
        assertNull(shadowOf(app).peekNextStartedService());

        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // replace acts on every <item>, so each existing item gets a copy of the new item in front
        // of it; all the copies share guid news-4, and the expected count of 4 depends on them
        // ending up as one row.
        Files.write(feed.toPath(), text.replace("<item>", "<item><title>Fourth story</title><guid>news-4</guid>"
                + "<pubDate>Wed, 16 Dec 2026 01:00:00 +0000</pubDate></item><item>").getBytes(StandardCharsets.UTF_8));
        // The refresh menu item fetches again even though a fetch has just run.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        await(activity.adapter::getItemCount, 4);
        assertEquals("Fourth story", text(row(activity, 0).itemView, R.id.title));

        // A swipe refreshes too; a feed that fails still stops the spinner.
        Files.delete(feed.toPath());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // setRefreshing(true) doesn't call the listener, so the private mListener is read by
        // reflection and invoked the way a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turned on first so the assertion below can show that the failed fetch turned the spinner
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertNotNull(shadowOf(app).peekNextStartedService());
        host.run();
        assertFalse(swipe.isRefreshing());
        // The failed fetch leaves the four stored items in place.
        assertEquals(4, activity.adapter.getItemCount());
    }

    @Test
    public void anItemOpensTheDetailPagerThatPagesSharesAndGoesUp() throws Exception {
        Rss83155 activity = startList();
        row(activity, 1).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        await(detail.pagerAdapter::getCount, 3);
        // The pager opens on the position that was clicked.
        assertEquals(1, detail.viewPager.getCurrentItem());
        assertEquals(app.getString(R.string.Rss83155_activity_title), detail.getTitle());
        // instantiateItem returns the page's fragment, whose view holds the title, the date and
        // the web view.
        View page = ((android.support.v4.app.Fragment) detail.pagerAdapter.instantiateItem(detail.viewPager, 1)).getView();
        assertEquals("Second story", text(page, R.id.title));
        assertFalse(text(page, R.id.date).isEmpty());
        // The summary is loaded into the web view as data with a base URL, and only the data is
        // compared.
        assertEquals("The second story's summary.", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);

        // Without smooth scrolling the current item changes at once.
        detail.viewPager.setCurrentItem(2, false);
        shadowOf(detail).clickMenuItem(R.id.share);
        // For a titled item the shared text is the title, a colon and the link; page 2 holds the
        // stub's first story.
        assertEquals("First story: http://localhost:8337/news/1.html",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(detail).clickMenuItem(android.R.id.home);
        // Up starts the list activity named by the intent's up intent.
        assertEquals(Rss83155.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailWithoutUpIntentGoesUpAndSharesAnUntitledItemsLink() throws Exception {
        Rss83155 activity = startList();
        ContentValues untitled = new ContentValues();
        // putNull stores SQL NULL, so the item really has no title.
        untitled.putNull("title");
        // Only the row whose link matches news/2 loses its title.
        app.getContentResolver().update(FeedContract.ItemsTable.CONTENT_URI, untitled, "link=?", new String[]{"http://localhost:8337/news/2.html"});
        row(activity, 1).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // With UP_INTENT removed, up finishes the detail activity and starts no activity.
        intent.removeExtra("UP_INTENT");
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        await(detail.pagerAdapter::getCount, 3);
        shadowOf(detail).clickMenuItem(R.id.share);
        // An untitled item shares its bare link.
        assertEquals("http://localhost:8337/news/2.html", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void itemsWithoutLinkShareAndBuildTheDetailMenuAsAnEmptyChannelDoes() throws Exception {
        Rss83155 activity = startList();
        ContentValues noLink = new ContentValues();
        noLink.putNull("link");
        // With no selection, every item loses its link.
        app.getContentResolver().update(FeedContract.ItemsTable.CONTENT_URI, noLink, null, null);
        Cursor items = app.getContentResolver().query(FeedContract.ItemsTable.CONTENT_URI, new String[]{"title", "link"}, null, null, null);
        items.moveToFirst();
        activity.onItemShare(items, 0);
        items.close();
        // The share handler still starts an activity for an item that has no link.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        row(activity, 0).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // With OPEN_LINK_IN_APP set, the detail menu is checked to have no refresh item.
        intent.putExtra("OPEN_LINK_IN_APP", true);
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        await(detail.pagerAdapter::getCount, 3);
        assertNull(shadowOf(detail).getOptionsMenu().findItem(R.id.refresh));

        // The same intent, now with CHANNELID -2, opens a second detail activity.
        intent.putExtra("CHANNELID", -2L);
        RSSClassicContentActivity empty = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // The lambda yields 0 once the pager has a cursor and -1 before that, so this waits for
        // the query to finish, not for a row count.
        await(() -> empty.pagerAdapter.getCursor() == null ? -1 : 0, 0);
        // The menu is rebuilt and the looper idled after the cursor arrives, so the check sees the
        // menu for the loaded state.
        empty.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(empty).getOptionsMenu().findItem(R.id.refresh));
    }
}
