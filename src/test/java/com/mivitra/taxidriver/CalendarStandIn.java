/*
 * onCreate makes an in-memory SQLite database with events and reminders tables keyed by an
 * auto-increment _id, and gives events its title and start columns up front. Every URI's first
 * path segment names the table. query and update go straight to SQLite. delete removes only the
 * row whose _id is the URI's last segment, whatever selection is passed.
 */
package com.mivitra.taxidriver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * The device's calendar provider, as the app reaches it through CalendarContract: events and
 * reminders kept in an in-memory database. Columns are made as values arrive.
 */
public class CalendarStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        for (String column : new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART}) {
            db.execSQL("ALTER TABLE events ADD COLUMN " + column);
        }
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        for (String column : values.keySet()) {
            // LIMIT 0 reads no rows, only the table's columns, so getColumnIndex is -1 exactly
            // when this key has no column yet.
            try (Cursor c = db.rawQuery("SELECT * FROM " + table(uri) + " LIMIT 0", null)) {
                if (c.getColumnIndex(column) < 0) {
                    db.execSQL("ALTER TABLE " + table(uri) + " ADD COLUMN " + column);
                }
            }
        }
        // Returns the given URI with the new row id appended; db.insert gives -1 on failure, and
        // that -1 is appended as it is.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
