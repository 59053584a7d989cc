/*
 * Stand-in for the phone's media scanner, as a Robolectric shadow of MediaScannerConnection
 * (Robolectric's own only records the paths): each scanned file is entered into the external
 * audio table of the media store, in place of any earlier row for its path, and the listener is
 * called back with its URI, or with null for a file that is gone. A file under a Ringtones,
 * Notifications or Alarms folder is flagged as such, any other as music.
 */
package com.obtatec.stubs.phone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class MediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            Uri uri = enter(context.getContentResolver(), paths[i], mimeTypes == null ? null : mimeTypes[i]);
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }

    private static Uri enter(ContentResolver resolver, String path, String mimeType) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(table, MediaStore.Audio.Media.DATA + " = ?", new String[] { path });
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, path.contains("/Ringtones/"));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, path.contains("/Notifications/"));
        values.put(MediaStore.Audio.Media.IS_ALARM, path.contains("/Alarms/"));
        values.put(MediaStore.Audio.Media.IS_MUSIC,
                !path.contains("/Ringtones/") && !path.contains("/Notifications/") && !path.contains("/Alarms/"));
        return resolver.insert(table, values);
    }
}
