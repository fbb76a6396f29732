/*
 * The intent's extras are read first. Then the feed is fetched and parsed into one ContentValues
 * per entry, and each entry is inserted through the provider. The ids the provider returns are
 * collected, so entries missing from the feed can be deleted afterwards. Thumbnails are fetched
 * right after each insert, because the provider's _data column names the target file. The refresh
 * date is saved to preferences only when the fetch, parse, inserts and deletion all finish without
 * throwing.
 */
package com.mivorio.dev137436.app280497;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches a feed (RSS 2.0 or Atom) and merges its entries into the channel's items through the
 * provider, stamping each with the time of this refresh. Started by RSSActivityBase.loadFeed with
 * URL, CHANNEL_ID, MEDIA_SUPPORT (fetch each thumbnail into the entry's _data file) and
 * REMOVE_ITEMS_NOT_IN_FEED. Broadcasts FEED_STARTING when it begins and always ends with
 * FEED_PROCESSED (STARTING false) for the URL, whatever the outcome, so the screen's spinner stops.
 */
public class RssService extends IntentService {
    /**
     * Each broadcast carries the feed URL in URL and a STARTING boolean, so a receiver can tell
     * which feed it concerns.
     */
    public static final String FEED_STARTING = "com.mivorio.dev137436.app280497.intent.action.FEED_STARTING";
    public static final String FEED_PROCESSED = "com.mivorio.dev137436.app280497.intent.action.FEED_PROCESSED";
    private static final String ACCEPT = "application/rss+xml, application/atom+xml, application/xml, text/xml, */*";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URL");
        // When the extra is missing this is -1, and entries are stored under that id.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        // Sent before the try, so a receiver sees the start even when opening the connection fails
        // at once.
        sendBroadcast(new Intent(FEED_STARTING).putExtra("URL", url).putExtra("STARTING", true));
        try {
            // Taken once, before the fetch, so every entry of this refresh and the saved
            // preference share the same string.
            String refreshDate = DateUtils2.getCurrentDateString();
            List<ContentValues> entries;
            HttpURLConnection uc = HttpFetcher.openConnection(url, ACCEPT, null, 30000, 60000);
            // The stream is closed by try-with-resources and the connection is disconnected in
            // finally, even when parse throws.
            try (InputStream in = uc.getInputStream()) {
                entries = parse(in);
            } finally {
                uc.disconnect();
            }
            List<String> keep = new ArrayList<String>();
            // Starting the list with 0 keeps NOT IN valid when nothing is inserted. The
            // placeholders always match keep: one for channel_id plus one per row. For example,
            // rows 12 and 15 give "channel_id=? AND _id NOT IN (0,?,?)" with [channelId, "12",
            // "15"].
            StringBuilder notInFeed = new StringBuilder("channel_id=? AND _id NOT IN (0");
            keep.add(Long.toString(channelId));
            for (ContentValues entry : entries) {
                entry.put("channel_id", channelId);
                entry.put("last_update", refreshDate);
                // The last path segment of the returned uri is taken as the row's _id.
                Uri uri = getContentResolver().insert(getItemsUri(), toItemValues(entry));
                // An entry that gets no uri back is neither kept nor given a thumbnail.
                if (uri != null) {
                    keep.add(uri.getLastPathSegment());
                    notInFeed.append(",?");
                }
                // Thumbnails are fetched one by one inside the loop, so a slow image delays the
                // later inserts.
                if (mediaSupport && uri != null && entry.getAsString("thumb") != null) {
                    fetchThumbnail(uri, entry.getAsString("thumb"));
                }
            }
            if (removeItemsNotInFeed) {
                // With an empty feed this deletes every item of the channel except an _id of 0.
                getContentResolver().delete(getItemsUri(), notInFeed.append(")").toString(), keep.toArray(new String[0]));
            }
            // Read by the screens that show only the items of the latest refresh.
            getSharedPreferences(getRefreshDatesName(), MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), refreshDate).apply();
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // The feed stays as it was; FEED_PROCESSED below still stops the spinner.
        } finally {
            // Sent whether the work succeeded, failed or threw a RuntimeException.
            sendBroadcast(new Intent(FEED_PROCESSED).putExtra("URL", url).putExtra("STARTING", false));
        }
    }

    /**
     * A subclass overrides this, and the next method, to store into another table and its own
     * preferences file.
     */
    protected Uri getItemsUri() {
        return FeedContract.ItemsTable.CONTENT_URI;
    }

    protected String getRefreshDatesName() {
        return "com.mivorio.dev137436.app280497.RssRefreshDates";
    }

    /**
     * The parsed entry as a row of getItemsUri(); video_id has no column in the RSS entries.
     */
    protected ContentValues toItemValues(ContentValues entry) {
        // The copy keeps video_id in entry itself, while the inserted row lacks it.
        ContentValues values = new ContentValues(entry);
        values.remove("video_id");
        return values;
    }

    /**
     * Saves the thumbnail into the file the provider named in the entry's _data, unless it is
     * there already.
     */
    private void fetchThumbnail(Uri uri, String thumb) {
        Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor == null) {
            return;
        }
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        // An existing file at the path is never downloaded again, so each thumbnail file is
        // written at most once.
        if (path == null || path.equals("") || new File(path).exists()) {
            return;
        }
        try {
            HttpFetcher.saveTo(HttpFetcher.openConnection(thumb, "image/*", null, 30000, 60000), new File(path), null);
        } catch (IOException e) {
            // The list shows the entry without its picture.
        }
    }

    /**
     * Reads RSS 2.0 items or Atom entries (YouTube's yt:videoId and media:group included) into one
     * ContentValues each, with dates as stored date strings. An entry without a date gets
     * has_date false and no pubdate, so the provider dates it now and matches it by title and
     * thumb alone.
     */
    static List<ContentValues> parse(InputStream in) throws XmlPullParserException, IOException {
        // With namespaces on, getName gives local names (media:thumbnail arrives as "thumbnail"),
        // and getNamespace gives the URI that the mrss checks test. A null encoding lets the
        // parser detect it.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> entries = new ArrayList<ContentValues>();
        ContentValues entry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // The END_TAG test comes first, and && stops before name.equals on text events, where
            // name is null.
            if (event == XmlPullParser.END_TAG && entry != null && (name.equals("item") || name.equals("entry"))) {
                finishEntry(entry);
                entries.add(entry);
                entry = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (name.equals("item") || name.equals("entry")) {
                // A second item or entry start before the first one closes drops the unfinished
                // entry.
                entry = new ContentValues();
            } else if (entry != null) {
                readField(parser, name, entry);
            }
        }
        return entries;
    }

    private static void readField(XmlPullParser parser, String name, ContentValues entry)
            throws XmlPullParserException, IOException {
        String namespace = parser.getNamespace();
        String type = parser.getAttributeValue(null, "type");
        // A type attribute decides when present; otherwise medium="image" does. For example, an
        // enclosure with type "audio/mpeg" is not an image and becomes media_link.
        boolean image = type != null ? type.startsWith("image/") : "image".equals(parser.getAttributeValue(null, "medium"));
        if (name.equals("link")) {
            String href = parser.getAttributeValue(null, "href");
            String rel = parser.getAttributeValue(null, "rel");
            // An RSS link holds its address as text; an Atom link holds it in href.
            if (href == null) {
                entry.put("link", parser.nextText().trim());
            } else if (rel == null || rel.equals("alternate")) {
                entry.put("link", href);
            } else if (rel.equals("enclosure")) {
                entry.put(image ? "thumb" : "media_link", href);
            }
        } else if (name.equals("thumbnail") || ((name.equals("content") || name.equals("enclosure"))
                && parser.getAttributeValue(null, "url") != null)) {
            // media:thumbnail, media:content and enclosure carry their address in url.
            String url = parser.getAttributeValue(null, "url");
            if (url != null && (name.equals("thumbnail") || image)) {
                // An explicit thumbnail always wins, and an image content or enclosure only fills
                // an empty thumb. For example, media:content image A followed by media:thumbnail B
                // stores B.
                if (!entry.containsKey("thumb") || name.equals("thumbnail")) {
                    entry.put("thumb", url);
                }
            } else if (url != null) {
                entry.put("media_link", url);
            }
        } else if (name.equals("encoded") || name.equals("content")) {
            entry.put("content", parser.nextText());
        } else if (name.equals("description") && namespace.endsWith("mrss/")) {
            if (!entry.containsKey("description")) {
                entry.put("description", parser.nextText());
            }
        } else if (name.equals("videoId")) {
            entry.put("video_id", parser.nextText().trim());
        } else if (name.equals("pubDate") || name.equals("published") || name.equals("date")) {
            // A date that DateUtils2.parse cannot read leaves the key absent.
            putDate(entry, "pubdate", parser.nextText());
        } else if (name.equals("updated")) {
            putDate(entry, "updated", parser.nextText());
        } else if (name.equals("name") || name.equals("creator")) {
            entry.put("author", parser.nextText().trim());
        } else if (!namespace.endsWith("mrss/") && (name.equals("title") || name.equals("description")
                || name.equals("summary") || name.equals("guid") || name.equals("id")
                || (name.equals("author") && namespace.equals("")))) {
            // Atom's author holds a name element, read above.
            String text = parser.nextText();
            // id is stored as guid. Title, guid and id are trimmed, while description and summary
            // keep their whitespace.
            entry.put(name.equals("id") ? "guid" : name, name.equals("title") || name.equals("guid") || name.equals("id") ? text.trim() : text);
        }
    }

    private static void putDate(ContentValues entry, String key, String text) {
        Date date = DateUtils2.parse(text);
        if (date != null) {
            // Every date is stored in DateUtils2's stored format, whatever form the feed used.
            entry.put(key, DateUtils2.storedFormat().format(date));
        }
    }

    private static void finishEntry(ContentValues entry) {
        // Atom entries that have only updated still get a pubdate.
        if (!entry.containsKey("pubdate") && entry.containsKey("updated")) {
            entry.put("pubdate", entry.getAsString("updated"));
        }
        if (!entry.containsKey("pubdate")) {
            // Set only when neither pubdate nor updated was readable.
            entry.put("has_date", false);
        }
    }
}
