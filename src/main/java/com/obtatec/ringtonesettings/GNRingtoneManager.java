/*
 * A RingtoneManager whose cursor lists the tones of one location, in RingtoneManager's column
 * order (the row id, the title, the base content URI as text): the phone's own (internal) tones of
 * the picker's type, the tones downloaded into the app's ringtone folders, or the other tones on
 * the card.
 */
package com.obtatec.ringtonesettings;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtatec.onlineringtone.app.OnlineRingtoneApp;

public class GNRingtoneManager extends RingtoneManager {

    private static final int RINGTONE_PHONE = 0;
    private static final int RINGTONE_SDCARD = 1;
    private static final int RINGTONE_DOWNLOAD = 2;

    private static final String IN_DOWNLOAD_FOLDERS = MediaStore.Audio.Media.DATA + " LIKE ? OR "
            + MediaStore.Audio.Media.DATA + " LIKE ?";

    private final Activity mActivity;
    private final int mLocation;

    public GNRingtoneManager(Activity activity, int location) {
        super(activity);
        mActivity = activity;
        mLocation = location;
    }

    /**
     * A new cursor on every call, sorted by title; null when the media store can't be asked.
     */
    @Override
    public Cursor getCursor() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection;
        String[] args = { OnlineRingtoneApp.SDCARD + "%", OnlineRingtoneApp.SDCARD2 + "%" };
        switch (mLocation) {
            case RINGTONE_PHONE:
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                selection = typeColumn() + " = 1";
                args = null;
                break;
            case RINGTONE_DOWNLOAD:
                selection = IN_DOWNLOAD_FOLDERS;
                break;
            case RINGTONE_SDCARD:
            default:
                selection = "NOT (" + IN_DOWNLOAD_FOLDERS + ")";
                break;
        }
        Cursor tones = mActivity.getContentResolver().query(uri, new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE
        }, selection, args, MediaStore.Audio.Media.TITLE);
        if (tones == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, "uri"
        });
        while (tones.moveToNext()) {
            cursor.addRow(new Object[] { tones.getLong(0), tones.getString(1), uri.toString() });
        }
        tones.close();
        return cursor;
    }

    /**
     * The media store's flag for the type given to setType, told by the stream it plays on.
     */
    private String typeColumn() {
        switch (inferStreamType()) {
            case AudioManager.STREAM_ALARM:
                return MediaStore.Audio.Media.IS_ALARM;
            case AudioManager.STREAM_NOTIFICATION:
                return MediaStore.Audio.Media.IS_NOTIFICATION;
            default:
                return MediaStore.Audio.Media.IS_RINGTONE;
        }
    }
}
