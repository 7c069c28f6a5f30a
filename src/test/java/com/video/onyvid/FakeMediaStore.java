package com.video.onyvid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test-only media store: plays the host's part for content://media. Each Uri path (less a
 * trailing row id) is one table, whose columns grow with the values written or asked for;
 * selections are plain SQL over those columns. install() registers it for the current test.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Made in memory by onCreate, so its rows last only as long as this provider instance.
     */
    private SQLiteDatabase db;
    /**
     * Holds table names and "table.column" entries that have already been created.
     */
    private final Set<String> known = new HashSet<>();

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri, boolean[] hasId) {
        List<String> segments = uri.getPathSegments();
        int end = segments.size();
        hasId[0] = end > 0 && TextUtils.isDigitsOnly(segments.get(end - 1));
        return TextUtils.join("_", segments.subList(0, hasId[0] ? end - 1 : end));
    }

    private void ensure(String table, Iterable<String> columns) {
        if (known.add(table)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
        if (columns == null) {
            return;
        }
        for (String column : columns) {
            // Skips _id, any name that is not a plain identifier (names go into the SQL text as
            // is), and columns already added.
            if (column.equals("_id") || !column.matches("[A-Za-z_][A-Za-z0-9_]*") || !known.add(table + "." + column)) {
                continue;
            }
            try {
                // Added with no type, so the column takes any value.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            } catch (RuntimeException alreadyThere) {
                // column added before this provider instance saw it
            }
        }
    }

    private String where(Uri uri, boolean hasId, String selection) {
        if (!hasId) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        // The parentheses keep an OR in the caller's selection from escaping the id test.
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean[] hasId = new boolean[1];
        String table = table(uri, hasId);
        ensure(table, projection == null ? null : java.util.Arrays.asList(projection));
        // Each failing pass adds one column, and addMissing rethrows once it has nothing new to
        // add, so the loop ends.
        while (true) {
            try {
                return db.query(table, projection, where(uri, hasId[0], selection), selectionArgs, null, null, sortOrder);
            } catch (android.database.sqlite.SQLiteException e) {
                addMissing(table, e);
            }
        }
    }

    /** A selection or order may name a column no row has written yet: it reads as null. */
    private void addMissing(String table, android.database.sqlite.SQLiteException e) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("no such column: ([A-Za-z0-9_]+)")
                .matcher(String.valueOf(e.getMessage()));
        // A second error for a column already added is rethrown, which stops an endless retry.
        if (!m.find() || !known.add(table + "." + m.group(1))) {
            throw e;
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean[] hasId = new boolean[1];
        String table = table(uri, hasId);
        ensure(table, values.keySet());
        // SQLiteDatabase.insert returns -1 on failure, and the returned Uri then ends in -1.
        long id = db.insert(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean[] hasId = new boolean[1];
        String table = table(uri, hasId);
        ensure(table, values.keySet());
        while (true) {
            try {
                return db.update(table, values, where(uri, hasId[0], selection), selectionArgs);
            } catch (android.database.sqlite.SQLiteException e) {
                addMissing(table, e);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean[] hasId = new boolean[1];
        String table = table(uri, hasId);
        // Creates only the table, so a delete on a table never written runs against an empty table
        // and counts zero rows.
        ensure(table, null);
        while (true) {
            try {
                return db.delete(table, where(uri, hasId[0], selection), selectionArgs);
            } catch (android.database.sqlite.SQLiteException e) {
                addMissing(table, e);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
