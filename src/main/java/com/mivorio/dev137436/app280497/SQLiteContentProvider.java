/*
 * Abstract ContentProvider whose insert, update and delete pass straight to the subclass's
 * doInsert, doUpdate and doDelete. onCreate asks the subclass for its SQLiteOpenHelper once and
 * keeps it in databaseHelper. query and getType are still left to subclasses. notifyChange gives
 * them a short way to alert observers after a write.
 */
package com.mivorio.dev137436.app280497;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of the feed providers: the subclass names its database helper and does the writes;
 * this class builds the helper once the provider is created and routes insert, update and
 * delete to them.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Null until onCreate runs; subclasses read it in their do methods.
     */
    protected SQLiteOpenHelper databaseHelper;

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri doInsert(Uri uri, ContentValues values);

    public abstract int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int doDelete(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start even if the helper is null.
        databaseHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return doInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return doUpdate(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return doDelete(uri, selection, selectionArgs);
    }

    /**
     * A null observer means every registered observer of the uri is told.
     */
    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
