/*
 * Stores RSS channels and their entries in a two-table SQLite database and serves them through
 * content URIs that a static UriMatcher turns into integer codes. Query, delete and update map
 * each code to a table. For single-row and per-channel URIs they add an id condition taken from
 * the second path segment. Inserts de-duplicate: a channel is reused when both title and link
 * match, and an entry is looked up first by guid, then by title, thumb and optional pubdate, so a
 * repeated refresh rewrites rows instead of adding them. The shared static cacheDir is assigned
 * only in the helper's constructor, so code that builds thumb paths or clears the cache relies on
 * getDatabaseHelper having run first.
 */
package com.mivorio.dev137436.app280497;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {

    /**
     * Maps provider URIs to the codes below; a URI that matches no pattern yields NO_MATCH, which
     * every switch in this class rejects with IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;
    private static final int ALL_CHANNELS = 1;
    private static final int ONE_CHANNEL = 2;
    private static final int ALL_ENTRIES = 3;
    private static final int ONE_ENTRY = 4;
    private static final int ALL_ENTRIES_LIST = 5;


    /**
     * Identity maps from the column names callers may request to real columns. When
     * SQLiteQueryBuilder has a projection map, a requested column missing from it makes the query
     * throw. The channel map is applied only to the all-channels URI, and the entry map only to
     * the all-entries and per-channel entry lists.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;

    /**
     * Directory that holds the thumb_<id>.bmp paths recorded for entries. It is emptied on a
     * destructive upgrade.
     */
    private static File cacheDir;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.mivorio.dev137436.app280497.provider.RSSFeed", "channels", ALL_CHANNELS);
        uriMatcher.addURI("com.mivorio.dev137436.app280497.provider.RSSFeed", "channels/#", ONE_CHANNEL);
        uriMatcher.addURI("com.mivorio.dev137436.app280497.provider.RSSFeed", "channels/#/icon", 7);
        uriMatcher.addURI("com.mivorio.dev137436.app280497.provider.RSSFeed", "entries", ALL_ENTRIES);
        uriMatcher.addURI("com.mivorio.dev137436.app280497.provider.RSSFeed", "entries/#", ONE_ENTRY);
        // Here the number is a channel id, not an entry id: entrieslist/5 lists the entries whose
        // channel_id is 5.
        uriMatcher.addURI("com.mivorio.dev137436.app280497.provider.RSSFeed", "entrieslist/#", ALL_ENTRIES_LIST);

        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");

        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        // The _data column holds a file path; openFile relies on it, because openFileHelper reads
        // this column for the URI and opens the file it names.
        entryProjectionMap.put(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATA);
    }

    /**
     * Creates and migrates the two tables and trims each channel's entries every time a helper is
     * built.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "rssfeed.db";
        private static final int DATABASE_VERSION = 4;
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // cacheDir must be assigned before trimOldEntries, because that opens the database and
            // can trigger onUpgrade, which may call deleteCachedFiles on it.
            cacheDir = context.getExternalCacheDir();
            trimOldEntries();
        }

        @Override
        public final void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Title and link are each UNIQUE, so inserting a second channel that shares only one
            // of them makes db.insert return -1, and doInsert then throws IllegalStateException.
            sqLiteDatabase.execSQL("CREATE TABLE rssfeed_channel (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT UNIQUE," +
                    "link TEXT UNIQUE," +
                    "last_update TEXT);");

            // channel_id is a plain integer with no foreign key, so deleting a channel row leaves
            // its entries in place.
            sqLiteDatabase.execSQL("CREATE TABLE rssfeed_entry (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "channel_id INTEGER," +
                    "title TEXT," +
                    "description TEXT," +
                    "summary TEXT," +
                    "content TEXT," +
                    "link TEXT," +
                    "pubdate TEXT," +
                    "updated TEXT," +
                    "author TEXT," +
                    "thumb TEXT," +
                    "has_been_read boolean," +
                    "media_link TEXT," +
                    "guid TEXT," +
                    "last_update TEXT," +
                    MediaStore.MediaColumns.DATA + " TEXT);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert(newVersion == DATABASE_VERSION);
            // A version outside 1..4, or a target other than 4, discards all data: both tables are
            // dropped, cached files are deleted and the schema is rebuilt from scratch.
            if (newVersion != DATABASE_VERSION || oldVersion <=0 || oldVersion > DATABASE_VERSION) {
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteCachedFiles();
                onCreate(db);
            } else {
                // The cases deliberately fall through, so old version 1 runs all three ALTERs, 2
                // runs the last two and 3 only the last. A failing ALTER, for example when the
                // column already exists, is swallowed so the later steps still run.
                switch (oldVersion) {
                    case 1:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                        } catch (SQLException e) {
                            // Ignore
                        }
                    case 2:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                        } catch (SQLException e) {
                            // Ignore
                        }
                    case 3:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                        } catch (SQLException e) {
                            // Ignore
                        }
                        break;
                }
            }
        }

        /**
         * Deletes only the direct children of cacheDir and ignores each delete's result, so a
         * non-empty subdirectory stays behind.
         */
        private static void deleteCachedFiles() {
            if (cacheDir.isDirectory()) {
                String[] children = cacheDir.list();
                for (int i=0; i < children.length; i++) {
                    new File(cacheDir, children[i]).delete();
                }
            }
        }

        // Channels with more than 200 entries keep only their 100 newest ones
        private void trimOldEntries() {
            // Opening the writable database here creates or upgrades the schema before any table
            // is read.
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = null;
            Cursor channels = db.rawQuery("SELECT * FROM rssfeed_channel" , null);
            if (channels != null ) {
                if (channels.moveToFirst()) {
                    do {
                        // Column 0 is _id, because SELECT * returns columns in table order and _id
                        // is declared first.
                        long channelId = channels.getLong(0);
                        SQLiteStatement countStatement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id="+channelId);
                        long count = countStatement.simpleQueryForLong();
                        countStatement.close();
                        // Example: a channel with 250 entries loses its 150 oldest rows and keeps
                        // 100. A channel with 150 entries is left untouched even though it has
                        // more than 100.
                        if (count > 200) {
                            // One cursor is reused across channels, so the previous channel's
                            // cursor is closed before it is replaced.
                            if (cursor != null) {
                                cursor.close();
                            }
                            cursor = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in" +
                                    "(" +
                                    " SELECT _id FROM rssfeed_entry" +
                                    " WHERE channel_id="+channelId +
                                    " ORDER BY pubdate DESC" +
                                    " LIMIT -1 OFFSET 100" +
                                    ")", null);
                            // Files are removed while their rows still exist, because the paths in
                            // _data are lost once the DELETE runs.
                            if (cursor.moveToFirst()) {
                                do {
                                    int fileDataIndex = cursor.getColumnIndex("_data");
                                    if (fileDataIndex != -1) {
                                        File file = new File(cursor.getString(fileDataIndex));
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } while (cursor.moveToNext());
                            }
                            // Uses the same subquery as the cursor above, so the rows deleted are
                            // exactly those whose files were just removed.
                            db.execSQL("DELETE FROM rssfeed_entry WHERE _id in" +
                                    "(" +
                                    " SELECT _id FROM rssfeed_entry" +
                                    " WHERE channel_id="+channelId +
                                    " ORDER BY pubdate DESC" +
                                    " LIMIT -1 OFFSET 100" +
                                    ")");
                        }
                    } while (channels.moveToNext());
                }
            }
            if (channels != null) {
                channels.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Created lazily and then kept, so every call on this provider instance shares one helper and
     * one set of connections.
     */
    private DatabaseHelper dbHelper;

    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALL_CHANNELS:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
            case ONE_CHANNEL:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
            case ALL_ENTRIES:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case ALL_ENTRIES_LIST:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case ONE_ENTRY:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        switch (uriMatcher.match(uri)) {
            case ONE_ENTRY:
                break;
            default:
                throw new IllegalArgumentException("openFile only supported for entry id");
        }

        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            // The original exception is replaced by a new one that carries no message.
            throw new FileNotFoundException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSortOrder = null;
        switch (uriMatcher.match(uri)) {
            case ALL_CHANNELS:
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjectionMap);
                break;
            case ONE_CHANNEL:
                qb.setTables("rssfeed_channel");
                // Segment 0 is "channels" and segment 1 is the number matched by #, e.g.
                // channels/3 becomes _id=3.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ALL_ENTRIES:
            case ALL_ENTRIES_LIST:
            case ONE_ENTRY:
                qb.setTables("rssfeed_entry");
                // The three entry codes share one case, and the match is re-checked to tell the
                // per-channel list, the full list and the single entry apart.
                if (uriMatcher.match(uri) == ALL_ENTRIES_LIST) {
                    qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                    qb.setProjectionMap(entryProjectionMap);
                }
                if (uriMatcher.match(uri) == ALL_ENTRIES) {
                    qb.setProjectionMap(entryProjectionMap);
                }
                // Lists default to newest pubdate first. A single entry gets the _id condition
                // instead and no default order.
                if (uriMatcher.match(uri) == ALL_ENTRIES || uriMatcher.match(uri) == ALL_ENTRIES_LIST) {
                    defaultSortOrder = "pubdate DESC";
                } else {
                    qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // If no sort order is specified use the default
        String orderBy;
        // A null or empty sortOrder falls back to the default, which stays null for channel URIs,
        // so their row order is whatever SQLite returns.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultSortOrder;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns the _id of the first channel whose title and link both equal the arguments, or null
     * if none does. The values are bound as arguments, not spliced into the SQL.
     */
    private static Long queryChannelId(SQLiteDatabase db, String title, String link) {
        String query = "SELECT * FROM rssfeed_channel WHERE " +
                "title=?" + " AND " +
                "link=?";

        Cursor c = null;
        Long id = null;
        try {
            c = db.rawQuery(query, new String[] {title, link});
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Looks up an entry by guid within a channel, optionally also requiring an equal title, and
     * returns its row as column-name-to-string pairs, or null. A null or empty guid skips the
     * query and returns null, and the empty guid that doInsert fills in counts as empty.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        String query;
        Long id;
        ArrayList<String> selectArgs;
        Map<String, String> values = null;
        Cursor c = null;

        if (guid != null && guid.length() > 0) {
            try {
                selectArgs = new ArrayList<String>();
                query = "SELECT * FROM rssfeed_entry WHERE " +
                        "guid=?" + " AND " +
                        "channel_id=?";

                selectArgs.add(guid);
                selectArgs.add(Long.toString(channelId));

                if (title != null) {
                    query = query + " AND title=?";
                    selectArgs.add(title);
                }

                c = db.rawQuery(query, selectArgs.toArray(new String[selectArgs.size()]));
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    values = new HashMap<String, String>();
                    values.put("_id", Long.toString(id));
                    values.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
                    // Starts at 1 because _id, column 0, was already stored. The loop also
                    // overwrites "updated" with the same value read above.
                    for(int i=1; i < c.getColumnCount(); i++) {
                        values.put(c.getColumnName(i), c.getString(i));
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return values;
    }
    /**
     * Second lookup, by title, channel and thumb. The pubdate condition is added only when pubDate
     * is non-null, so with null an entry matches whatever its date. The row is returned in the
     * same map shape as findEntryByGuid.
     */
    private static Map<String, String> findEntryByTitleThumb(SQLiteDatabase db, long channelId, String title, String pubDate, String thumb) {
        String query;
        Long id;
        ArrayList<String> selectArgs;
        Map<String, String> values = null;
        Cursor c = null;

        try {
            selectArgs = new ArrayList<String>();
            query = "SELECT * FROM rssfeed_entry WHERE " +
                    "title=?" + " AND " +
                    "channel_id=?" + " AND " +
                    "thumb=?";

            selectArgs.add(title);
            selectArgs.add(Long.toString(channelId));
            selectArgs.add(thumb);

            if (pubDate != null) {
                query = query + " AND pubdate=?";
                selectArgs.add(pubDate);
            }

            c = db.rawQuery(query, selectArgs.toArray(new String[selectArgs.size()]));
            if (c.moveToFirst()) {
                id = c.getLong(0);
                values = new HashMap<String, String>();
                values.put("_id", Long.toString(id));
                values.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));
                for(int i=1; i < c.getColumnCount(); i++) {
                    values.put(c.getColumnName(i), c.getString(i));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return values;
    }

    /**
     * Reports whether any listed key differs between the stored row and the new values, comparing
     * with equals. Absent on both sides counts as unchanged, and present on only one side counts
     * as changed. Example: stored author "A" with no author supplied returns true, while no author
     * on either side returns false. The loop does not stop early.
     */
    private static boolean hasChanged(Map<String, String> map, ContentValues values, List<String> keys) {
        boolean hasChanged;
        hasChanged = false;
        for (String key : keys) {
            Object storedValue = map.get(key);
            Object newValue = values.get(key);
            if (storedValue == null || newValue == null) {
                if (storedValue != newValue) {
                    hasChanged = true;
                }
            } else {
                if (!storedValue.equals(newValue)) {
                    hasChanged = true;
                }
            }
        }
        return hasChanged;
    }

    @Override
    public final Uri doInsert(Uri uri, ContentValues initialValues) {
        Uri retval = null;
        ContentValues values;
        // has_date is a control flag, not a column. It defaults to true and is removed from the
        // values before any write.
        Boolean hasDate = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
        if (hasDate == null) {
            hasDate = true;
        }
        if (initialValues != null) {
            // The method works on a copy, so the defaults and removals below do not touch the
            // caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        if (values.containsKey("has_date")) {
            values.remove("has_date");
        }


        int match = uriMatcher.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (match) {
            case ALL_CHANNELS:
                // Missing channel fields get defaults, so the title-and-link lookup and the insert
                // always have values to bind.
                if (!values.containsKey("title")) {
                    values.put("title", Resources.getSystem().getString(
                            android.R.string.untitled));
                }
                if (!values.containsKey("link")) {
                    values.put("link", "");
                }
                if (!values.containsKey("last_update")) {
                    values.put("last_update", "");
                }

                Long id;
                // An existing channel is reused, and its URI is returned without writing or
                // notifying.
                Long existingId = queryChannelId(db, (String) values.get("title"),
                        (String) values.get("link"));
                if (existingId == null) {
                    id = db.insert("rssfeed_channel", "title", values);
                    if (id < 0) {
                        throw new IllegalStateException("could not insert content values: " + values);
                    }
                    retval = ContentUris.withAppendedId(FeedContract.FeedsTable.CONTENT_URI, id);
                    assert retval != null;
                    notifyChange(retval);
                } else {
                    id = existingId;
                    retval = ContentUris.withAppendedId(FeedContract.FeedsTable.CONTENT_URI, id);
                }
                break;
            case ALL_ENTRIES:

                // Every entry column gets a default so the lookups and the change comparison
                // always see a value. A missing channel_id becomes 0.
                if (!values.containsKey("channel_id")) {
                    values.put("channel_id", 0L);
                }

                if (!values.containsKey("title")) {
                    values.put("title", Resources.getSystem().getString(
                            android.R.string.untitled));
                }

                if (!values.containsKey("description")) {
                    values.put("description", "");
                }

                if (!values.containsKey("summary")) {
                    values.put("summary", "");
                }

                if (!values.containsKey("content")) {
                    values.put("content", "");
                }

                if (!values.containsKey("link")) {
                    values.put("link", "");
                }

                if (!values.containsKey("pubdate")){
                    values.put("pubdate", DateUtils2.getCurrentDateString());
                }

                if (!values.containsKey("updated")) {
                    values.put("updated", "");
                }

                if (!values.containsKey("thumb")) {
                    values.put("thumb", "");
                }

                if (!values.containsKey("has_been_read")) {
                    values.put("has_been_read", false);
                }

                // This must follow the "updated" default above, so get never returns null. It is
                // true only when the caller supplied a non-empty updated value.
                boolean isUpdate = !values.get("updated").equals("");

                if (!values.containsKey("media_link")) {
                    values.put("media_link", "");
                }

                if (!values.containsKey("guid")) {
                    values.put("guid", "");
                }

                // last_update is stamped with the current date both when it is absent and when it
                // is empty.
                if ((!values.containsKey("last_update")) || (values.get("last_update").equals(""))) {
                    values.put("last_update", DateUtils2.getCurrentDateString());
                }

                // channel_id must be stored as a Long, as the default is; any other boxed type
                // makes this cast throw ClassCastException.
                Long channelId = (Long)values.get("channel_id");
                String title = (String)values.get("title");
                String guid = (String)values.get("guid");
                String thumb = (String)values.get("thumb");
                Map<String,String> item = null;
                item = findEntryByGuid(db, channelId, guid, title);
                if (item == null) {
                    String pubDate = null;
                    // When has_date is false, pubdate is left out of the fallback match, so an
                    // entry matches on title, channel and thumb alone.
                    if (hasDate) {
                        pubDate = (String) values.get("pubdate");
                    }
                    item = findEntryByTitleThumb(db, channelId, title, pubDate, thumb);
                }

                if (item == null) {
                    // Didn't find previous version of this entry
                    try {
                        id = db.insert("rssfeed_entry", "title", values);
                        if (id < 0) {
                            throw new IllegalStateException("could not insert content values: " + values);
                        }
                        retval = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, id);

                        // The thumb path depends on the new row id, so it is filled in and written
                        // with a second update after the insert. Example: id 42 gives
                        // cacheDir/thumb_42.bmp. Only the path is recorded here; no file is
                        // written. An empty thumb stores an empty _data.
                        if (thumb == null || thumb.equals("")) {
                            values.put(MediaStore.MediaColumns.DATA, "");
                        } else {
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }
                            File outfile = new File(cacheDir, "thumb_" + id + ".bmp");
                            values.put(MediaStore.MediaColumns.DATA, outfile.getPath());
                        }
                        db.update("rssfeed_entry",
                                values,
                                "_id=?",
                                new String[] { String.valueOf(id) });

                        assert retval != null;
                        notifyChange(retval);
                    } catch (Exception e) {
                        id = null;
                    }
                } else {
                    // An existing row keeps its has_been_read unless the caller gave one.
                    if (initialValues == null || !initialValues.containsKey("has_been_read")) {
                        values.remove("has_been_read");
                    }
                    id = null;
                    // The matched row's id arrives as a string in the lookup map and is parsed
                    // back to a long.
                    String idStr = item.get("_id");
                    if (idStr != null) {
                        id = Long.parseLong(idStr);
                    }
                    // When the caller gives an updated value, the row is always rewritten, but
                    // observers are notified only if the stored updated text differs. Example:
                    // stored "X" and new "X" rewrites the row silently.
                    if (isUpdate && id != null) {
                        // Only compare updated dates
                        boolean hasUpdated;
                        String oldUpdated, newUpdated;
                        oldUpdated = item.get("updated");
                        newUpdated = (String)values.get("updated");
                        retval = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, id);
                        db.update("rssfeed_entry",
                                values,
                                "_id=?",
                                new String[] { String.valueOf(id) });
                        assert retval != null;

                        hasUpdated = false;
                        if (oldUpdated == null || !oldUpdated.equals(newUpdated)) {
                            hasUpdated = true;
                        }

                        if (hasUpdated) {
                            notifyChange(retval);
                        }
                    } else {
                        // check if anything has changed
                        boolean hasChanged = false;
                        boolean hasChangedTitle = hasChanged(item, values,
                                Arrays.asList("title",
                                        "pubdate",
                                        "updated",
                                        "thumb",
                                        "media_link"));
                        boolean hasChangedOther = hasChanged(item, values,
                                Arrays.asList("description",
                                        "summary",
                                        "content",
                                        "link",
                                        "author",
                                        "last_update" ));
                        hasChanged = hasChangedTitle || hasChangedOther;

                        if (hasChanged) {
                            // Update iff a change has been found
                            retval = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, id);
                            db.update("rssfeed_entry",
                                    values,
                                    "_id=?",
                                    new String[] { String.valueOf(id) });
                            assert retval != null;
                            if (hasChangedTitle) {
                                notifyChange(retval);
                            }
                        }
                    }
                }

                // The returned URI carries the id of the row inserted or matched, or is null when
                // the insert failed.
                retval = id == null ? null : ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, id);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return retval;
    }

    @Override
    public final int doDelete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case ALL_CHANNELS:
                count = db.delete("rssfeed_channel", selection, selectionArgs);
                break;
            case ONE_CHANNEL:
                String channelId = uri.getPathSegments().get(1);
                count = db.delete("rssfeed_channel",
                        "_id=" + channelId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case ALL_ENTRIES:
                count = db.delete("rssfeed_entry", selection, selectionArgs);
                break;
            case ONE_ENTRY:
                String entryId = uri.getPathSegments().get(1);
                count = db.delete("rssfeed_entry",
                        "_id=" + entryId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The given URI is notified even when no row was deleted.
        notifyChange(uri);
        return count;
    }

    @Override
    public final int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case ALL_CHANNELS:
                count = db.update("rssfeed_channel", values, selection, selectionArgs);
                break;
            case ONE_CHANNEL:
                String channelId = uri.getPathSegments().get(1);
                String where = "_id=" + channelId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("rssfeed_channel", values, where, selectionArgs);
                break;
            case ALL_ENTRIES:
                count = db.update("rssfeed_entry", values, selection, selectionArgs);
                break;
            case ONE_ENTRY:
                String entryId = uri.getPathSegments().get(1);
                where = "_id=" + entryId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("rssfeed_entry", values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in doDelete, observers of the given URI are notified whatever the count.
        notifyChange(uri);
        return count;
    }

}
