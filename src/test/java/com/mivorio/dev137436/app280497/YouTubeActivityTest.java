/*
 * Robolectric tests of YouTubeActivity against a local HTTP server. setUp copies the feed and
 * thumbnail into a temporary folder and serves that folder on port 8337. It then opens the
 * activity and waits until the list holds both feed entries. tearDown shuts down host first, then
 * the server. The tests check laid-out rows, the intents and services the activity starts, and the
 * content provider after a refresh.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

/** The YouTube list and what YouTubeService does beyond RssService. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Host host;
    private YouTubeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Copying lets the refresh test rewrite the feed without touching stubs/server/www;
        // TemporaryFolder deletes the copies after each test.
        for (String name : new String[]{"youtube.xml", "thumb.png"}) {
            Files.copy(new File("stubs/server/www", name).toPath(), folder.getRoot().toPath().resolve(name));
        }
        server = new LocalServer(folder.getRoot(), LocalServer.DEFAULT_PORT).start();
        host = new Host();
        activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        host.run();
        Rss83155Test.await(activity.adapter::getItemCount, 2);
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    private RecyclerView laidOutList() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null. A height of 4000 pixels leaves room for
        // both rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    @Test
    public void listsTheChannelsVideosWithDateAndThumbnail() {
        RecyclerView recycler = laidOutList();
        View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Second video", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.date)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail).getVisibility());

        activity.refreshFeed(false);
        // A non-forced refresh right after the first load is expected to start no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** A second video screen with a channel feed of its own. */
    public static class OtherChannel extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            // other.xml is not among the copied files, so the server answers this feed with 404.
            return "http://localhost:8337/other.xml";
        }
    }

    @Test
    public void aScreenOpenedAfterAnotherFeedsScreenStillRefreshesItsOwnFeed() {
        Robolectric.buildActivity(OtherChannel.class).setup();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh started from the first screen must still carry that screen's own feed URL,
        // not other.xml.
        assertEquals(app.getString(R.string.YouTubeActivity_feed_url), shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void aTapOpensTheVideoInTheAppOrElseItsWebPage() {
        RecyclerView recycler = laidOutList();
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Activity checking stays off until addBrowser, so the vnd.youtube link is recorded even
        // though no app handles it.
        assertEquals("vnd.youtube:vid00002", started.getDataString());
        ShellTest.addBrowser();
        // Now the vnd.youtube link cannot start, so the tap on row 1 is expected to open the web
        // page.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("https://www.youtube.com/watch?v=vid00001", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshStoresVideosByIdAndRemovesThoseThatLeftTheFeed() throws Exception {
        File feed = new File(folder.getRoot(), "youtube.xml");
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Cutting at the last <entry> and closing the feed leaves only the vid00002 entry.
        // Renaming its id means both stored videos leave the feed and vid00003 arrives.
        text = text.substring(0, text.lastIndexOf("<entry>")) + "</feed>";
        Files.write(feed.toPath(), text.replace("vid00002", "vid00003").getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        Rss83155Test.await(activity.adapter::getItemCount, 1);

        Cursor c = app.getContentResolver().query(FeedContract.Items.CONTENT_URI,
                new String[]{"video_id", "description", "thumb", "last_update"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("vid00003", c.getString(0));
        assertEquals("The second video's description.", c.getString(1));
        assertEquals("http://localhost:8337/thumb.png", c.getString(2));
        // The refresh-date preferences are expected to hold exactly one value, equal to the row's
        // last_update; if they hold none, iterator().next() throws.
        assertEquals(c.getString(3), app.getSharedPreferences("com.mivorio.dev137436.app280497.YouTubeRefreshDates", 0)
                .getAll().values().iterator().next());
        c.close();
    }
}
