/*
 * Maps ContentProvider calls straight onto one SQLite table named by the subclass, using the
 * writable database from SqliteHelper. The incoming Uri is never read: each operation covers the
 * whole table, narrowed only by the selection arguments. Every insert, update and delete notifies
 * contentUri, and every query cursor watches that same URI, so open cursors learn of changes.
 */
package com.tallavik.android.nabu.cp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tallavik.android.nabu.db.SqliteHelper;

/** A provider over one table of the app's database (db/SqliteHelper). */
abstract class TableContentProvider extends ContentProvider {
    /**
     * Table name, also the last part of the MIME type from getType.
     */
    private final String table;
    private final Uri contentUri;

    TableContentProvider(String table, Uri contentUri) {
        this.table = table;
        this.contentUri = contentUri;
    }

    /**
     * Fetched on each call rather than in onCreate, so the database opens lazily on the first
     * request.
     */
    private SQLiteDatabase db() {
        return SqliteHelper.getHelper(getContext()).getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; returning true marks the provider ready.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to contentUri so the notifyChange calls below reach whoever holds it.
        c.setNotificationUri(getContext().getContentResolver(), contentUri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // For the asset provider this gives
        // "vnd.android.cursor.dir/vnd.com.tallavik.android.nabu.asset"; a directory type is
        // returned for every URI, even one with an id.
        return "vnd.android.cursor.dir/vnd.com.tallavik.android.nabu." + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in /-1.
        long id = db().insert(table, null, values);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db().delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = db().update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return n;
    }
}
