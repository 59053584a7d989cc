/*
 * Stand-in for the phone's media store, which Robolectric doesn't have: the provider of the
 * "media" authority, keeping internal and external audio in SQLite tables with the columns of
 * MediaStore.Audio.Media that the app reads. It answers queries, inserts (from the media scanner),
 * deletes, and opens a row's file for reading.
 */
package com.obtatec.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String volume : new String[] { "internal", "external" }) {
            mDb.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER,"
                    + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(volume(uri), projection, selection(uri, selection), selectionArgs(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(volume(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volume(uri)), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(volume(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(volume(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The file of an audio row, read only; FileNotFoundException when the row or its file is gone. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
        try {
            if (c == null || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** "internal" or "external", from content://media/VOLUME/audio/media[/ID]. */
    private static String volume(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !Arrays.asList("internal", "external").contains(path.get(0))
                || !path.get(1).equals("audio") || !path.get(2).equals("media")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return path.get(0);
    }

    /** The selection, narrowed to the row that an item URI (one with an id) names. */
    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }
}
