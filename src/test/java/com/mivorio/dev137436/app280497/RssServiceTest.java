/*
 * Feeds RssService hand-written RSS and Atom documents through the local server and reads the
 * stored items back through the content resolver. setUp inserts one feed row and keeps its id.
 * fetch passes that id to the service and queries only that channel's items, so each test sees
 * just what its own fetches stored. The only other file served is a thumbnail, used by the
 * enclosure test.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import localserver.LocalServer;

/** RssService's parsing of RSS 2.0 and Atom, undated entries, and its error path. */
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Host host;
    private long channelId;

    @Before
    public void setUp() throws Exception {
        // Only thumb.png is copied; fetch writes feed.xml beside it before each run.
        Files.copy(new File("stubs/server/www/thumb.png").toPath(), folder.getRoot().toPath().resolve("thumb.png"));
        server = new LocalServer(folder.getRoot(), LocalServer.DEFAULT_PORT).start();
        host = new Host();
        ContentValues channel = new ContentValues();
        channel.put("title", "feed");
        // The channel id is the last path segment of the URI the insert returns.
        channelId = Long.parseLong(app.getContentResolver().insert(FeedContract.FeedsTable.CONTENT_URI, channel).getLastPathSegment());
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    /** Serves body as feed.xml, runs the service on it and returns its entries, newest first. */
    private Cursor fetch(String body) throws Exception {
        // Each call overwrites the same feed.xml, so a second fetch in one test replaces the first
        // body.
        Files.write(new File(folder.getRoot(), "feed.xml").toPath(), body.getBytes(StandardCharsets.UTF_8));
        app.startService(new Intent(app, RssService.class).putExtra("URL", "http://localhost:8337/feed.xml")
                .putExtra("CHANNEL_ID", channelId).putExtra("MEDIA_SUPPORT", true));
        host.run();
        // The sort argument is null, so rows come in the provider's default order; the cursor is
        // left on its first row, and the caller closes it.
        Cursor c = app.getContentResolver().query(FeedContract.ItemsTable.CONTENT_URI,
                new String[]{"title", "link", "content", "description", "summary", "pubdate", "updated", "guid", "author", "thumb", "media_link", "_data"},
                "channel_id=?", new String[]{"" + channelId}, null);
        // On an empty result moveToFirst returns false, and a following get throws.
        c.moveToFirst();
        return c;
    }

    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void readsRssItemsAndFetchesTheirThumbnails() throws Exception {
        Cursor c = fetch("<rss version='2.0' xmlns:content='http://purl.org/rss/1.0/modules/content/' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
                + "<channel><title>Channel</title><description>not an item</description><item><title> One </title>"
                + "<link>http://x/1</link><guid>g1</guid><dc:creator>Ann</dc:creator><pubDate>Mon, 14 Dec 2026 08:00:00 GMT</pubDate>"
                + "<description>Short</description><content:encoded><![CDATA[<p>Long</p>]]></content:encoded>"
                + "<enclosure url='http://localhost:8337/thumb.png' type='image/png'/>"
                + "<enclosure url='http://x/1.mp3' type='audio/mpeg'/></item></channel></rss>");
        // The channel's own description isn't stored as an item, so there is exactly one row.
        assertEquals(1, c.getCount());
        // Spaces around the title are trimmed.
        assertEquals("One", get(c, "title"));
        assertEquals("http://x/1", get(c, "link"));
        assertEquals("g1", get(c, "guid"));
        assertEquals("Ann", get(c, "author"));
        // The RFC 822 pubDate is stored as yyyy-MM-dd HH:mm:ss in GMT.
        assertEquals("2026-12-14 08:00:00", get(c, "pubdate"));
        assertEquals("Short", get(c, "description"));
        // The content:encoded CDATA is stored unwrapped, markup included, apart from the short
        // description.
        assertEquals("<p>Long</p>", get(c, "content"));
        // The image enclosure becomes the thumbnail, and the audio enclosure becomes the media
        // link.
        assertEquals("http://localhost:8337/thumb.png", get(c, "thumb"));
        assertEquals("http://x/1.mp3", get(c, "media_link"));
        // _data names a local file that holds the downloaded thumbnail, which must not be empty.
        assertTrue(new File(get(c, "_data")).length() > 0);
        c.close();
    }

    @Test
    public void readsAtomEntriesDatingThemByUpdatedWhenUnpublished() throws Exception {
        Cursor c = fetch("<feed xmlns='http://www.w3.org/2005/Atom'><title>Channel</title>"
                + "<entry><id>urn:1</id><title>Published</title><link rel='alternate' href='http://x/1'/><link rel='self' href='http://x/self'/>"
                + "<author><name>Bo</name></author><published>2026-12-10T10:00:00+02:00</published>"
                + "<updated>2026-12-11T10:00:00Z</updated><summary>Sum</summary><content type='html'>Body</content></entry>"
                + "<entry><id>urn:2</id><title>Updated only</title><updated>2026-12-12T10:00:00.000Z</updated></entry></feed>");
        assertEquals(2, c.getCount());
        // The entry dated only by updated is returned first.
        assertEquals("Updated only", get(c, "title"));
        // With no published element, pubdate is taken from updated, and the .000 fraction is
        // dropped.
        assertEquals("2026-12-12 10:00:00", get(c, "pubdate"));
        c.moveToNext();
        assertEquals("urn:1", get(c, "guid"));
        // The alternate link is kept, and the self link is ignored.
        assertEquals("http://x/1", get(c, "link"));
        assertEquals("Bo", get(c, "author"));
        // 10:00 at +02:00 is stored as 08:00, so times are converted to UTC.
        assertEquals("2026-12-10 08:00:00", get(c, "pubdate"));
        assertEquals("2026-12-11 10:00:00", get(c, "updated"));
        assertEquals("Sum", get(c, "summary"));
        assertEquals("Body", get(c, "content"));
        c.close();
    }

    @Test
    public void undatedItemIsDatedNowAndKeptOnceAcrossRefreshes() throws Exception {
        // The pubDate doesn't parse, so the item is given the current time.
        String feed = "<rss><channel><item><title>Undated</title><pubDate>not a date</pubDate></item></channel></rss>";
        fetch(feed).close();
        Cursor c = fetch(feed);
        // A second fetch of the same undated item leaves one row, not two.
        assertEquals(1, c.getCount());
        assertFalse(get(c, "pubdate").isEmpty());
        c.close();

        // A feed that does not parse leaves the entries and still ends with FEED_PROCESSED.
        shadowOf(app).clearBroadcastIntents();
        c = fetch("<rss><channel><item><title>Broken");
        // The unterminated document fails to parse, and the earlier row survives.
        assertEquals(1, c.getCount());
        c.close();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(RssService.FEED_PROCESSED, last.getAction());
        // The default is true, so this fails unless STARTING is present and false.
        assertFalse(last.getBooleanExtra("STARTING", true));
    }
}
