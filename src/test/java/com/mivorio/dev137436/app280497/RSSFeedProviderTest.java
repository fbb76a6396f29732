/*
 * Tests the feed content provider through the application's ContentResolver: inserts merge
 * duplicate channels and entries, a refresh keeps read marks, an entry's thumbnail file is served
 * through openInputStream, a newly created provider trims busy channels, and a version 2 database
 * is upgraded in place. insertEntry and count wrap the items table URI so tests can add rows and
 * count them per channel. Rows persist within a test because every call reaches the same database
 * file.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * With a null pubdate, has_date is set false instead of a date, making the entry undated for
     * merging.
     */
    private Uri insertEntry(long channelId, String title, String guid, String thumb, String pubdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        values.put("guid", guid);
        values.put("thumb", thumb);
        if (pubdate == null) {
            values.put("has_date", false);
        } else {
            values.put("pubdate", pubdate);
        }
        return resolver.insert(FeedContract.ItemsTable.CONTENT_URI, values);
    }

    private int count(long channelId) {
        // Counts one channel's entries, binding the channel id as a string argument.
        Cursor c = resolver.query(FeedContract.ItemsTable.CONTENT_URI, null, "channel_id=?", new String[]{"" + channelId}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertMergesChannelsAndEntriesAndServesThumbnailFile() throws Exception {
        ContentValues channel = new ContentValues();
        channel.put("title", "http://feed");
        channel.put("link", "http://feed");
        Uri first = resolver.insert(FeedContract.FeedsTable.CONTENT_URI, channel);
        // Inserting the same channel again returns the first row's URI instead of adding a row.
        assertEquals(first, resolver.insert(FeedContract.FeedsTable.CONTENT_URI, channel));

        // Same guid and title: one row. No guid: title and thumb (and pubdate unless undated).
        Uri entry = insertEntry(1, "A", "guid-a", "http://t/a.png", "2026-12-01 10:00:00");
        // Same guid and title: the second insert returns the first URI, and the query below shows
        // its pubdate was replaced by the later one.
        assertEquals(entry, insertEntry(1, "A", "guid-a", "http://t/a.png", "2026-12-02 10:00:00"));
        insertEntry(1, "B", "", "", null);
        insertEntry(1, "B", "", "", null);
        insertEntry(1, "C", "", "", "2026-12-01 10:00:00");
        insertEntry(1, "C", "", "", "2026-12-03 10:00:00");
        insertEntry(2, "A", "guid-a", "http://t/a.png", "2026-12-01 10:00:00");
        // Channel 1 ends with 4 rows: one A, one undated B, and two C rows whose pubdates differ;
        // channel 2 keeps its own A, so merging stays within a channel.
        assertEquals(4, count(1));
        assertEquals(1, count(2));

        // The thumbnail's file (named in _data) is read through openFile.
        Cursor c = resolver.query(entry, new String[]{"_data", "pubdate"}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        assertEquals("2026-12-02 10:00:00", c.getString(1));
        c.close();
        // The _data path names the file openFile serves; writing 3 bytes there makes the stream
        // return exactly 3 into an 8-byte buffer.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        try (InputStream in = resolver.openInputStream(entry)) {
            assertEquals(3, in.read(new byte[8]));
        }
    }

    @Test
    public void aReadEntryStaysReadWhenARefreshMergesItAgain() {
        Uri entry = insertEntry(1, "A", "guid-a", "", "2026-12-01 10:00:00");
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        resolver.update(entry, read, null, null);
        // Merging the same guid again updates pubdate but leaves has_been_read at 1.
        insertEntry(1, "A", "guid-a", "", "2026-12-02 10:00:00");
        Cursor c = resolver.query(entry, new String[]{"has_been_read", "pubdate"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals("2026-12-02 10:00:00", c.getString(1));
        c.close();
    }

    @Test
    public void channelPast200EntriesIsTrimmedToItsNewest100() throws Exception {
        ContentValues channel = new ContentValues();
        channel.put("title", "busy");
        long id = Long.parseLong(resolver.insert(FeedContract.FeedsTable.CONTENT_URI, channel).getLastPathSegment());
        for (int i = 0; i < 201; i++) {
            // Minutes are i / 60 and seconds i % 60, so T0 is the oldest and T200 (00:03:20) the
            // newest; 201 entries is one past 200.
            insertEntry(id, "T" + i, "g" + i, "http://t/" + i, String.format("2026-01-01 00:%02d:%02d", i / 60, i % 60));
        }
        Cursor c = resolver.query(FeedContract.ItemsTable.CONTENT_URI, new String[]{"_data"}, "title='T0'", null, null);
        c.moveToFirst();
        File oldThumb = new File(c.getString(0));
        c.close();
        // T0's thumbnail file is created so the test can see trimming delete it along with the
        // row.
        assertTrue(oldThumb.createNewFile());
        // A new provider's database helper trims.
        Robolectric.buildContentProvider(RSSFeedProvider.class).create();
        // Keeping the newest 100 of 201 drops T0 through T100, so the oldest left by pubdate is
        // T101.
        assertEquals(100, count(id));
        c = resolver.query(FeedContract.ItemsTable.CONTENT_URI, new String[]{"title"}, null, null, "pubdate ASC");
        c.moveToFirst();
        assertEquals("T101", c.getString(0));
        c.close();
        assertFalse(oldThumb.exists());
    }

    @Test
    public void upgradeFromVersion2AddsTheNewColumnsAndKeepsRows() {
        // Builds the version 2 tables by hand under the file name rssfeed.db, before any provider
        // query opens the database.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("rssfeed.db"), null);
        db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE, link TEXT UNIQUE, last_update TEXT)");
        db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, description TEXT,"
                + " summary TEXT, content TEXT, link TEXT, pubdate TEXT, updated TEXT, author TEXT, thumb TEXT, has_been_read boolean,"
                + " media_link TEXT, _data TEXT)");
        db.execSQL("INSERT INTO rssfeed_entry (channel_id, title, pubdate) VALUES (3, 'old', '2020-01-01 00:00:00')");
        db.setVersion(2);
        db.close();
        // Asking for guid and last_update only works once the upgrade has added those columns, and
        // the old row must still be there.
        Cursor c = resolver.query(FeedContract.ItemsTable.CONTENT_URI, new String[]{"title", "guid", "last_update"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("old", c.getString(0));
        c.close();
        // The old row took _id 1, so the next entry gets 2, which shows the upgrade kept the
        // existing table and its row.
        assertEquals(Uri.withAppendedPath(FeedContract.ItemsTable.CONTENT_URI, "2"), insertEntry(3, "new", "g", "", "2026-01-01 00:00:00"));
    }
}
