/*
 * Stand-in for the phone's settings provider, as far as the app reaches it: a default sound's URI
 * (content://settings/system/ringtone and the like) opens the file of the tone that the setting
 * names, through the media store.
 */
package com.obtatec.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.FileNotFoundException;

public class SettingsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String tone = Settings.System.getString(getContext().getContentResolver(), uri.getLastPathSegment());
        if (tone == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return getContext().getContentResolver().openFileDescriptor(Uri.parse(tone), mode);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
