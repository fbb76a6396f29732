/*
 * Stores videos in one SQLite table behind a single content URI, items under
 * FeedContract.YOUTUBE_AUTHORITY. Every entry point passes the URI through where, which rejects
 * any other URI. Every change notifies observers, so cursors from query, registered on
 * Items.CONTENT_URI, reload. Inserts act as upserts keyed on channel_id and video_id, so
 * re-reading a feed refreshes existing rows instead of duplicating them.
 */
package com.mivorio.dev137436.app280497;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The videos of YouTube channel feeds (FeedContract.Items); the channels themselves are rows of
 * RSSFeedProvider. Inserting a video that the channel already has updates that row.
 */
public class YouTubeFeedProvider extends SQLiteContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * The only code the matcher yields besides NO_MATCH, so where and getType accept just the
     * items path.
     */
    private static final int ALL_ITEMS = 1;

    static {
        uriMatcher.addURI(FeedContract.YOUTUBE_AUTHORITY, "items", ALL_ITEMS);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 in a file of its own; onCreate builds the table the first time the
            // database is opened.
            super(context, "youtubefeed.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // pubdate is stored as TEXT, so ordering by it compares strings.
            db.execSQL("CREATE TABLE youtube_item (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "channel_id INTEGER," +
                    "video_id TEXT," +
                    "title TEXT," +
                    "description TEXT," +
                    "pubdate TEXT," +
                    "thumb TEXT," +
                    "last_update TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new DatabaseHelper(context);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALL_ITEMS:
                return "vnd.android.cursor.dir/vnd.mivorio.youtube.item";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("youtube_item");
        // With no sort order given, rows come newest first by pubdate. Selection and arguments
        // pass to SQLite exactly as the caller gave them.
        Cursor c = qb.query(databaseHelper.getReadableDatabase(), projection, where(uri, selection), selectionArgs,
                null, null, TextUtils.isEmpty(sortOrder) ? "pubdate DESC" : sortOrder);
        // Registered on the collection URI whatever URI was queried, so any change under that URI
        // reloads the cursor.
        c.setNotificationUri(getContext().getContentResolver(), FeedContract.Items.CONTENT_URI);
        return c;
    }

    @Override
    public Uri doInsert(Uri uri, ContentValues values) {
        where(uri, null);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String[] key = {values.getAsString("channel_id"), values.getAsString("video_id")};
        long id;
        // Looks up an existing row for the same channel and video; -1 marks that none was found.
        Cursor c = db.rawQuery("SELECT _id FROM youtube_item WHERE channel_id=? AND video_id=?", key);
        try {
            id = c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
        if (id == -1) {
            // "title" is the null-column hack, which lets an empty ContentValues still insert a
            // row.
            id = db.insert("youtube_item", "title", values);
        } else {
            // An existing row keeps its _id, so the returned URI is the same on each refresh of
            // that video.
            db.update("youtube_item", values, "_id=?", new String[]{Long.toString(id)});
        }
        Uri result = ContentUris.withAppendedId(FeedContract.Items.CONTENT_URI, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().update("youtube_item", values, where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int doDelete(Uri uri, String selection, String[] selectionArgs) {
        int count = databaseHelper.getWritableDatabase().delete("youtube_item", where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * The selection, for the one URI this provider serves.
     */
    private static String where(Uri uri, String selection) {
        if (uriMatcher.match(uri) != ALL_ITEMS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return selection;
    }
}
