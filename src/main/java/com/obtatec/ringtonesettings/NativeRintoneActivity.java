/*
 * Shows a single-choice list of ringtones and returns the picked URI to the host activity as a
 * RingtoneManager picker result. The list can hold a "default" row, a "silent" row, and header-led
 * sections for download, system and SD card tones. RingtoneLoadTask.getRingtoneData builds the
 * list and works out which row to check, trying in turn the existing URI, the saved app preference
 * and the system default file. During the first load it streams each row to the adapter. Tapping a
 * row queues a preview on mHandler and saves the choice; the OK and Cancel buttons set the result
 * and finish. The row indices mDefaultRingtonePos, mSilentPos and mDownloadPos are shared by the
 * loader, the refresh methods and the click handlers, so they must stay in step with mRingtoneList
 * whenever rows are inserted or removed.
 */
package com.obtatec.ringtonesettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioDeviceAttributes;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.onlineringtone.app.OnlineRingtoneApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NativeRintoneActivity extends Fragment implements Runnable {

    private static final String TAG = "NativeRintoneActivity";
    private static final String SAVE_CLICKED_POS = "clicked_pos";
    private static final int DELAY_MS_SELECTION_PLAYED = 300;
    /**
     * Milliseconds the mount receiver sleeps, on the thread delivering the broadcast, before it
     * reloads every list.
     */
    private static final int USB_STORAGE_FORBBIDEN_LOADING_TIME = 500;

    /**
     * Single-bit type values; getDefaultRingtoneFile and getDefaultUri switch on the exact value,
     * so a combination such as TYPE_RINGTONE | TYPE_NOTIFICATION (3) matches no case and falls
     * through to the ringtone defaults.
     */
    public static final int TYPE_RINGTONE = 1;
    public static final int TYPE_RINGTONE2 = 1 << 4;
    public static final int TYPE_NOTIFICATION = 1 << 1;
    public static final int TYPE_NOTIFICATION2 = 1 << 6;
    public static final int TYPE_ALARM = 1 << 2;
    public static final int TYPE_VIDEO_CALL = 1 << 3;

    // Ringtone locations.
    private static final int RINGTONE_PHONE = 0;
    /**
     * Location codes stored in FileInfo.audioLocation; rows made by addStaticItem use -1 instead.
     * RINGTONE_DOWNLOAD (2) doubles as the context-menu item id for delete.
     */
    private static final int RINGTONE_SDCARD = 1;
    private static final int RINGTONE_DOWNLOAD = 2;
    /**
     * Joined with a Settings.System key to form a build property name, e.g. the prefix plus
     * Settings.System.RINGTONE, read in getDefaultRingtoneFile.
     */
    private static final String DEFAULT_RINGTONE_PROPERTY_PREFIX = "ro.config.";

    private MyAdapter myAdapter;
    private ListView mFileListView;

    /**
     * Display names of section header rows. MyAdapter matches rows against this list by fileName,
     * so any row whose name equals a header title is drawn and disabled as a header.
     */
    private List<String> listTag = new ArrayList<String>();
    /**
     * Backing list of the adapter; a ListView position is an index into this list, and every
     * stored position field refers to it.
     */
    private List<FileInfo> mRingtoneList = new ArrayList<FileInfo>();
    /**
     * Per-location caches that getRingtoneData concatenates; mSystemList is filled only while
     * empty, and the refresh methods never clear it, so system tones are queried once.
     */
    private List<FileInfo> mDownloadList = new ArrayList<FileInfo>();
    private List<FileInfo> mSystemList = new ArrayList<FileInfo>();
    private List<FileInfo> mSdcardList = new ArrayList<FileInfo>();

    private int mStaticItemCount;
    /**
     * Index of the checked row in mRingtoneList, or -1 when nothing is checked yet;
     * getRingtoneData only chooses an initial row while this is still -1.
     */
    public int mCheckedItems = -1;
    /**
     * Item of the checked row, kept so reloadToneList can find the same tone again by URI after
     * rows shift.
     */
    private FileInfo mCheckedFileInfo = null;
    private Context mContext;

    /**
     * URI returned when the default row is picked: EXTRA_RINGTONE_DEFAULT_URI from the intent, or
     * Settings.System.DEFAULT_RINGTONE_URI when that extra is absent.
     */
    private Uri mUriForDefaultItem;
    private boolean mHasDefaultItem;
    private boolean mHasSilentItem;

    private static int mAudioLocaton = -1; // -1 means have integrated multi location , 0 means the
                                           // system ringtone, 1 means the sdcard ringtone
    private GNRingtoneManager mRingtoneManager;

    private Activity mActivity;
    private Intent mIntent;

    /**
     * mSilentPos is set to mDefaultRingtonePos + 1, so with a default row it is 1 and without one
     * (position still -1) it is 0.
     */
    private int mSilentPos = -1;
    private int mDefaultRingtonePos = -1;
    private int mClickedPos = -1;
    /**
     * Row queued by playRingtone and read by playSelectedRingtone when the delayed runnable fires.
     */
    private int mSampleRingtonePos = -1;
    /**
     * Picker type from EXTRA_RINGTONE_TYPE, read on the first getRingtoneList call; stays -1 when
     * the extra is absent, which makes the default-file lookups use the ringtone branch.
     */
    private int mTypes = -1;
    /**
     * Cached player for the default row, reused across previews; mRingtone holds whichever player
     * is currently previewing and may alias it.
     */
    private Ringtone mDefaultRingtone = null;
    private Ringtone mRingtone = null;
    /**
     * Posted to mHandler, so the preview runs on the main thread after the requested delay rather
     * than on a separate thread.
     */
    private Runnable playRingtoneThread;
    private Runnable updateUIThread;
    private Handler mHandler;

    private Button mButtonNegative;
    private Button mButtonPositive;
    private View mRootView;
    private OnlineRingtoneApp mApp;
    private Uri mExistingUri;
    private boolean misDeleted = false;
    /**
     * Index of the first download row, one past the "online" header. getRingtoneData sets it to
     * the number of leading rows (2 with default and silent), then adds 1 when the header is
     * inserted, giving 3. With no downloads it marks where the header would go.
     */
    private int mDownloadPos = -1;
    private RingtoneReceiver mRingtoneReceiver;
    private AudioManager mAudioManager;

    String PREFS_NAME = "com.gn.nativeRingtone";
    String PREFS_TAG = "saved_uri";
    /**
     * Marker saved through mApp.savePreference when the silent row is tapped, because that row has
     * no URI to store; getRingtoneData maps it back to mSilentPos.
     */
    String PREFS_SILENT = "Silent";
    SharedPreferences settings = null;

    /**
     * While true, onProgressUpdate appends every published row to mRingtoneList; onPostExecute
     * clears it, so later synchronous reloads do not stream rows.
     */
    private Boolean mIsFirstEnter = true;
    /**
     * Set when the already-checked row is tapped again, so a playing preview is stopped instead of
     * restarted.
     */
    protected boolean mIsStopPlaying = false;
    /**
     * Set by the receiver on unmount and cleared on the next mount; while set, updateDownloadList
     * does nothing.
     */
    public boolean mHasUnMounted = false;
    private isLoadDataListener loadLisneter;

    public static String RINGTONE_PATH = "/" + Environment.DIRECTORY_RINGTONES + "/";
    public static String SDCARD_PATH = "/storage/sdcard0" + RINGTONE_PATH;
    public static String SDCARD2_PATH = "/storage/sdcard1" + RINGTONE_PATH;

    /**
     * Current loader. Besides running in the background, its getRingtoneData and getRingtoneList
     * are called directly on the main thread by the refresh methods, so those need mTask to be
     * non-null; onDestroy sets it to null.
     */
    private RingtoneLoadTask mTask;
    /**
     * When true and mSdcardList is empty, getRingtoneData re-queries download, SD card and (if
     * empty) system tones, then resets this to false.
     */
    private boolean mIsRefresh = false;

    private interface isLoadDataListener {

        public void loadComplete();
    }

    /**
     * Stores the callback that getRingtones installs; it redraws the list and reapplies the
     * checked row and volume stream when the load task ends.
     */
    public void setLoadDataComplete(isLoadDataListener dataComplete) {
        loadLisneter = dataComplete;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the handler, runnables and click listener are set up before the intent
        // extras are read, and the extras are read before getRingtones, because the loader
        // consults mHasDefaultItem, mHasSilentItem and mExistingUri.
        mRootView = inflater.inflate(R.layout.native_ringtone_list, container, false);
        mHandler = new Handler();
        playRingtoneThread = new Runnable() {
            public void run() {
                playSelectedRingtone();
            }
        };
        // Redraws the list and reapplies the checked row; it reads mRingtoneManager, which only
        // exists once getRingtoneList has run, so it must not run before a load.
        updateUIThread = new Runnable() {
            public void run() {
                mFileListView.setVisibility(View.INVISIBLE);
                myAdapter.notifyDataSetChanged();
                mFileListView.setVisibility(View.VISIBLE);
                mFileListView.setItemChecked(mCheckedItems, true);
                mFileListView.setSelection(mCheckedItems);
                // Lets the hardware volume keys adjust the stream that the current
                // mRingtoneManager reports.
                mActivity.setVolumeControlStream(mRingtoneManager.inferStreamType());
            }
        };
        mActivity = getActivity();
        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // Registers the host activity with ActivitiesManager under the key "RingtoneNative".
        ActivitiesManager.getInstance().registerActivity("RingtoneNative", mActivity);
        mIntent = mActivity.getIntent();
        mFileListView = (ListView) (mRootView.findViewById(R.id.file_path_list));
        // Enables the long-press menu, which offers delete only for download rows (see
        // onCreateContextMenu).
        mFileListView.setOnCreateContextMenuListener(this);
        mFileListView.setItemsCanFocus(false);
        mFileListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                Log.d(TAG, "click...........");
                // True only when the same row is tapped twice in a row; combined below with
                // isPlaying so the second tap toggles the preview off.
                mIsStopPlaying = (mCheckedItems == position)?true:false;
                mCheckedItems = position;
                // Header rows are disabled through MyAdapter.isEnabled, so clicks arrive only for
                // default, silent or tone rows.
                mCheckedFileInfo = mRingtoneList.get(mCheckedItems);
                Uri uri = mCheckedFileInfo.fileUri;
                // A null URI means the silent row and skips the existence check. If the tone's
                // content can no longer be opened, the preview stops, a toast is shown and every
                // list is rebuilt synchronously through updateAllRingtoneList.
                if (uri != null && (!isRingtoneExist(mActivity, mCheckedFileInfo.fileUri))) {
                    stopAnyPlayingRingtone();
                    Toast.makeText(mActivity, mActivity.getString(R.string.tips_update),
                            Toast.LENGTH_LONG).show();
                    updateAllRingtoneList();
                } else {
                    mFileListView.setItemChecked(mCheckedItems, true);
                    if (mRingtoneList.get(position).audioLocation == RINGTONE_DOWNLOAD) {
                        mRingtoneList.get(position).isSelect = true;
                    }
                    //save the uri to preference
                    if (mCheckedFileInfo.fileUri != null) {
                        mApp.savePreference(mCheckedFileInfo.fileUri.toString());
                    } else {
                        mApp.savePreference(PREFS_SILENT);
                    }

                    // Stop only when this is a repeat tap and something is playing; any other tap
                    // previews the row with no delay.
                    if ( mIsStopPlaying && mRingtone != null && mRingtone.isPlaying()) {
                        stopAnyPlayingRingtone();
                        mIsStopPlaying = false;
                    } else {
                        playRingtone(position, 0);
                    }
                }
            }

        });
        // Both the default and silent rows are shown unless the caller passes false.
        mHasDefaultItem = mIntent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                true);
        mUriForDefaultItem = mIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI);
        if (mUriForDefaultItem == null) {
            mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
        }
        // Tone currently set by the caller; getRingtoneData uses it to choose the initial row, and
        // a null value selects the silent row when that row is shown.
        mExistingUri = mIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
        Log.d(TAG, "read the ringtone set Uri = " + mExistingUri);

        mHasSilentItem = mIntent
                .getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        // Forces the first load to query every location.
        mIsRefresh = true;
        myAdapter = new MyAdapter(mActivity);
        mFileListView.setAdapter(myAdapter);
        // The path argument reaches execute, but doInBackground ignores its parameters.
        getRingtones(null);
        setupButtons();
        registerReceiver();
        return mRootView;
    }

    /**
     * Installs the redraw callback and starts a fresh RingtoneLoadTask; a task still RUNNING is
     * cancelled first so two loads never stream rows at once, while a PENDING one is left alone.
     */
    public void getRingtones(String path) {
        setLoadDataComplete(new isLoadDataListener() {

            @Override
            public void loadComplete() {
                Log.d(TAG, "loadComplete" + "  mCheckedItems = " + mCheckedItems);
                mFileListView.setVisibility(View.INVISIBLE);
                myAdapter.notifyDataSetChanged();
                mFileListView.setVisibility(View.VISIBLE);
                mFileListView.setItemChecked(mCheckedItems, true);
                mFileListView.setSelection(mCheckedItems);

                mActivity.setVolumeControlStream(mRingtoneManager.inferStreamType());
            }
        });
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        
        mTask = new RingtoneLoadTask(mActivity, myAdapter);
        mTask.execute(path);
    }

    /**
     * Returns true only when the content resolver can open the URI read-only; the descriptor is
     * closed at once. Only FileNotFoundException is caught, so other exceptions from the resolver
     * reach the caller.
     */
    public static boolean isRingtoneExist(Context context, Uri uri) {
        try {
            AssetFileDescriptor f = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
   
    /**
     * Removes, in place, every item whose path is null or lies under SDCARD_PATH or SDCARD2_PATH;
     * removed items with a path and non-zero size are re-tagged as downloads and appended to
     * mDownloadList. Example: [null path, /storage/sdcard0/Ringtones/a.mp3 with size 10,
     * /system/x.ogg] leaves [/system/x.ogg] and adds a.mp3 to downloads.
     */
    private List<FileInfo> getUniqueList(List<FileInfo> list) {

        for (int i = 0; i < list.size(); i++) {
            Log.d(TAG, "i = " + i + " " + list.get(i).filePath);
            if (list.get(i).filePath == null || list.get(i).filePath.contains(SDCARD_PATH)
                    || list.get(i).filePath.contains(SDCARD2_PATH)) {
                Log.d(TAG, "i = " + i + " dstList.get(i).filePath = "
                        + list.get(i).filePath);
                if (list.get(i).filePath != null && list.get(i).size != 0) {
                    list.get(i).audioLocation = RINGTONE_DOWNLOAD;
                    mDownloadList.add(list.get(i));
                }
                list.remove(i);
                // Stepping back after remove keeps the loop on the element that shifted into slot
                // i.
                i--;
            }
        }
        return list;
    }

    private void clearRingtoneList() {
        mRingtoneList.clear();
    }

    /**
     * Linear search returning the first index whose path equals filePath, or -1; filePath must be
     * non-null, while list entries with null paths simply never match.
     */
    private int getRingtonePosition(List<FileInfo> list, String filePath) {
        for (int i = 0; i < list.size(); i++) {
            Log.d("ringtoneCompare", "list.filePath =  " + list.get(i).filePath + ", filePath = "
                    + filePath);
            if (filePath.equals(list.get(i).filePath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search by URI. Header and silent rows carry null URIs and are never found this way,
     * which is why reloadToneList handles a null URI separately.
     */
    private int getRingtonePosition(List<FileInfo> list, Uri ringtoneUri) {
        for (int i = 0; i < list.size(); i++) {
            Log.d("ringtoneCompare", "list.fileUri =  " + list.get(i).fileUri + ", ringtoneUri = "
                    + ringtoneUri);
            if (ringtoneUri.equals(list.get(i).fileUri)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host's application must be an OnlineRingtoneApp; mApp is set here, before
        // onCreateView and the loader use it.
        mApp = (OnlineRingtoneApp) getActivity().getApplication();
        Log.d("cng", "onCreate mApp = " + (mApp == null));
    }

    /**
     * Builds a row with no file behind it (location -1). Only titles are added to listTag, which
     * makes them disabled headers; the default and silent rows pass false and stay selectable.
     * Every title call appends to listTag again.
     */
    private FileInfo addStaticItem(int titleResId, Uri uri, boolean isTitle) {
        FileInfo item = new FileInfo();
        item.audioLocation = -1;
        item.fileName = mActivity.getString(titleResId);
        item.fileUri = uri;
        item.isSelect = false;
        if (isTitle) {
            listTag.add(mActivity.getString(titleResId));
        }
        return item;
    }

    private void setupButtons() {
        mButtonNegative = (Button) mRootView.findViewById(R.id.button1);
        mButtonNegative.setOnClickListener(new View.OnClickListener() {
            // Cancel returns RESULT_CANCELED and clears the saved preference.
            public void onClick(View v) {
                mActivity.setResult(Activity.RESULT_CANCELED);
                mApp.savePreference(null);
                mActivity.finish();
            }
        });
        mButtonNegative.setText(R.string.cancel);

        mButtonPositive = (Button) mRootView.findViewById(R.id.button2);
        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            // Stops any preview and clears the preference, then resolves the checked row: the
            // default row gives mUriForDefaultItem, the silent row gives a null URI, and any other
            // row gives its own URI. With no checked row, the activity finishes without setting a
            // result.
            public void onClick(View v) {
                if (mRingtone != null && mRingtone.isPlaying()) {
                    mRingtone.stop();
                }
                mApp.savePreference(null);
                if (mCheckedItems != -1) {
                    final Intent resultIntent = new Intent();
                    Uri uri = null;
                    if (mCheckedItems == mDefaultRingtonePos) {
                        uri = mUriForDefaultItem;
                    } else if (mCheckedItems == mSilentPos) {
                        uri = null;
                    } else {
                        uri = ((FileInfo) mFileListView.getItemAtPosition(mCheckedItems)).fileUri;
                        // When the tone can no longer be opened, the activity finishes before
                        // setResult is called.
                        if (!isRingtoneExist(mActivity, uri)) {
                            mActivity.finish();
                            return;
                        }
                    }
                    if (uri != null) {
                        Log.d(TAG, "set uri = " + uri.toString());
                    }
                    resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
                    mActivity.setResult(Activity.RESULT_OK, resultIntent);
                }
                mActivity.finish();
            }
        });
        mButtonPositive.setText(R.string.ok);

    }

    /**
     * With a wired headset connected, the speaker output is reported unavailable to AudioSystem;
     * onPause reports it available again. Removing pending callbacks first means only the last tap
     * within the delay is played.
     */
    private void playRingtone(int position, int delayMs) {
        if (mAudioManager.isWiredHeadsetOn()) {
            Log.i(TAG, "stop AuidoSystem.DEVICE_OUT_SPEAKER");
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_SPEAKER, ""),
                    AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        }
        mHandler.removeCallbacks(playRingtoneThread);
        mSampleRingtonePos = position;
        mHandler.postDelayed(playRingtoneThread, delayMs);
    }

    public void run() {

    }

    /**
     * Plays the row in mSampleRingtonePos. The default row reuses the cached mDefaultRingtone,
     * created once from mUriForDefaultItem; any other row stops and drops the current player and
     * asks RingtoneManager for a new one. When no Ringtone is obtained, nothing plays.
     */
    public void playSelectedRingtone() {
        if (mSampleRingtonePos == mDefaultRingtonePos) {
            if (mRingtone != null && mRingtone.isPlaying()) {
                mRingtone.stop();
            }
            if (mDefaultRingtone == null) {
                mDefaultRingtone = RingtoneManager.getRingtone(mActivity, mUriForDefaultItem);
            }
            // mRingtone now aliases the cached default player, so stopAnyPlayingRingtone and the
            // OK button can stop it through either field.
            mRingtone = mDefaultRingtone;
            mRingtoneManager.stopPreviousRingtone();
        } else {
            if (mRingtone != null && mRingtone.isPlaying()) {
                mRingtone.stop();
                Log.d(TAG, "2 set mRingtone = null");
                mRingtone = null;
            }
            // Reads the row through the list view, which returns
            // mRingtoneList.get(mSampleRingtonePos) via MyAdapter.getItem.
            Uri uri = ((FileInfo) (mFileListView.getItemAtPosition(mSampleRingtonePos)))
                    .fileUri;
            if (uri != null) {
                Log.d(TAG, "pos = " + mSampleRingtonePos + " uri = " + uri.toString());
            }
            mRingtone = RingtoneManager.getRingtone(mActivity, uri);
        }
        Log.d(TAG, "(mRingtone != null ) = " + (mRingtone != null));
        if (mRingtone != null) {
            mRingtone.play();
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen stops the preview and cancels the loader whatever its status.
        super.onStop();
        stopAnyPlayingRingtone();
        if (mTask !=null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        Log.i("onResume", "------------>onResume");
        // A first load cancelled by a pause or stop starts again from an empty list.
        if (mIsFirstEnter && mTask != null && mTask.isCancelled()) {
            mRingtoneList.clear();
            getRingtones(null);
        }
        // Redraws rows on return, since download and delete changes may have edited mRingtoneList
        // while the fragment was hidden.
        if (myAdapter != null) {
            mFileListView.setVisibility(View.INVISIBLE);
            myAdapter.notifyDataSetChanged();
            mFileListView.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity != null) {
            // Undoes registerReceiver; afterwards the shared lists are set to null, so no callback
            // may touch them once the fragment is destroyed.
            mActivity.unregisterReceiver(mRingtoneReceiver);
        }
        mRingtoneList.clear();
        mRingtoneList = null;
        mDownloadList.clear();
        mDownloadList = null;
        mSdcardList.clear();
        mSdcardList = null;
        listTag.clear();
        listTag = null;
        if (mTask != null) {
            mTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onpause..");
        // Restores the speaker output that playRingtone marks unavailable while a headset is
        // connected.
        AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_SPEAKER, ""),
                AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);

        if (mTask !=null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops both players; mRingtone is dropped only if it was playing, while mDefaultRingtone is
     * kept for reuse by later previews.
     */
    public void stopAnyPlayingRingtone() {
        Log.d(TAG, "(mDefaultRingtone != null) = " + (mDefaultRingtone != null));
        if (mDefaultRingtone != null && mDefaultRingtone.isPlaying()) {
            mDefaultRingtone.stop();
        }
        Log.d(TAG, "(mRingtone != null) = " + (mRingtone != null));
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
            Log.d(TAG, "3 set mRingtone = null");
            mRingtone = null;
        }
    }

    /**
     * Reads the first MediaStore row behind item.fileUri and fills its path, size and display name
     * without extension, e.g. "song.mp3" becomes "song". A name with no dot makes substring(0, -1)
     * throw; the catch logs it and the size is left unset.
     */
    public void setRealName(FileInfo item) {
        String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE };
        Cursor ringtoneCursor = mActivity.getContentResolver().query(item.fileUri, proj, null,
                null, null);
        if (ringtoneCursor != null) {
            try {
                int nameIndex = ringtoneCursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                ringtoneCursor.moveToFirst();
                item.filePath = ringtoneCursor.getString(nameIndex);
                nameIndex = ringtoneCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                String tempName = ringtoneCursor.getString(nameIndex);
                item.fileName = tempName.substring(0, tempName.lastIndexOf("."));
                nameIndex = ringtoneCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                item.size = ringtoneCursor.getLong(nameIndex);
            } catch (Exception e) {
                Log.e(TAG, "getRingtoneList " + e.toString());
            }
        }
        if (ringtoneCursor != null && !ringtoneCursor.isClosed())
            ringtoneCursor.close();
    }

    /**
     * Walks the directory at Path and adds every mp3, amr or ogg file that MediaStore knows to
     * mDownloadList. A null from listFiles (no such directory, or unreadable) ends the call.
     * Directories whose path contains "/." are skipped. Subdirectories are searched whether or not
     * IsIterative is set.
     */
    public void getFiles(String Path, boolean IsIterative) {
        FileInfo file;
        File[] files = new File(Path).listFiles();
        Log.d(TAG, "Path = " + Path);
        if (files == null) {
            Log.d(TAG, "no files and return !!!");
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile()) {
                if (AudioExtensionCompare(f.getPath())) {
                    file = getItemFromFilePath(f.getPath(), mApp.getContentResolver());
                    if (file != null) {
                        mDownloadList.add(file);
                    }
                }
                // With IsIterative false, the loop over this directory stops at the first regular
                // file, audio or not.
                if (!IsIterative)
                    break;
            } else if (f.isDirectory() && f.getPath().indexOf("/.") == -1)
                getFiles(f.getPath(), IsIterative);
        }    
    }

    /**
     * Compares the lower-cased text after the last dot, so "Song.MP3" matches; a path without a
     * dot compares the whole path and fails.
     */
    private boolean AudioExtensionCompare(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        return  (extension.equals("mp3") || (extension.equals("amr") || (extension.equals("ogg"))));
    }

    /**
     * Looks up filePath in the external audio table and builds a content URI from the matching
     * _ID; returns null when no row matches. The selection uses LIKE, so '%' or '_' in the path
     * act as wildcards.
     */
    private FileInfo getItemFromFilePath(String filePath, ContentResolver contentResolver) {
        FileInfo item = new FileInfo();
        item.audioLocation = RINGTONE_DOWNLOAD;
        item.isSelect = false;
        Log.d(TAG, "Loading file " + filePath);
        Uri filesUri = MediaStore.Audio.Media.getContentUri("external");
        String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA };
        String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
        String[] selectionArgs = { filePath };
        Cursor cursor = contentResolver.query(filesUri, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex(projection[0]);
            item.fileName = cursor.getString(titleIndex);
            Log.d(TAG, "item.fileName is " + item.fileName);
            titleIndex = cursor.getColumnIndex(projection[2]);
            item.filePath = cursor.getString(titleIndex);
            Log.d(TAG, "item.filePath is " + item.filePath);
            titleIndex = cursor.getColumnIndex(projection[1]);
            Long rowId = cursor.getLong(titleIndex);
            // e.g. row id 42 yields the external audio content URI with "/42" appended.
            item.fileUri = ContentUris.withAppendedId(filesUri, rowId);
            Log.d(TAG, "item.fileUri is " + item.fileUri);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            item = null;
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only download rows get a menu, holding one delete item whose id RINGTONE_DOWNLOAD is
        // what onContextItemSelected switches on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FileInfo fileInfo = mRingtoneList.get(info.position);
        if ((fileInfo != null) && (fileInfo.audioLocation == RINGTONE_DOWNLOAD)) {
            menu.setHeaderTitle(fileInfo.fileName);
            menu.add(0, RINGTONE_DOWNLOAD, 1, mActivity.getString(R.string.menu_delete));
        } else
            super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    private void onOperationDelete(int position) {
        FileInfo fileInfo = mRingtoneList.get(position);
        String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID };
        Cursor cursor = mActivity.getContentResolver().query(fileInfo.fileUri, proj, null, null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            Uri filesUri = MediaStore.Audio.Media.getContentUri("external");
            int nameIndex = cursor.getColumnIndexOrThrow(proj[0]);
            String filePath = cursor.getString(nameIndex);
            nameIndex = cursor.getColumnIndexOrThrow(proj[1]);
            Long rowId = cursor.getLong(nameIndex);
            File file = new File(filePath);
            try {
                if (file != null && file.isFile() && file.exists()) {
                    if (file.delete()) {
                        mApp.mDeleteRing.add(filePath);
                        Toast.makeText(mActivity,
                                mActivity.getString(R.string.success_delete),
                                Toast.LENGTH_LONG).show();
                        int col = mApp.getContentResolver().delete(filesUri,
                                MediaStore.Audio.Media._ID + " = " +rowId, null);
                        Log.d(TAG, "the deleted databse id is " + rowId);
                        Log.d(TAG, "the deleted col is " + col);
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        mRingtoneList.remove(position);
                        int pos = getRingtonePosition(mDownloadList, fileInfo.fileUri);
                        if (pos != -1) {
                            mDownloadList.remove(pos);
                        }
                        // When the last download goes, its header at mDownloadPos - 1 is removed
                        // and mDownloadPos moves back. Example: default and silent rows, header at
                        // 2, one download at 3 (mDownloadPos 3); after the delete, the header at 2
                        // is removed and mDownloadPos becomes 2.
                        if (mDownloadList.isEmpty()) {
                            mRingtoneList.remove(--mDownloadPos);
                        }
                    } else {
                        Toast.makeText(mActivity,
                                mActivity.getString(R.string.fail_delete),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }catch (Exception e) {
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.exception_delete),
                        Toast.LENGTH_LONG).show();
            }
            mActivity.getContentResolver().notifyChange(Uri.parse("content://media"), null);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }
    
    /**
     * Replaces mDownloadList with a fresh download query. getRingtoneList also replaces
     * mRingtoneManager with one built for the download location, and while mIsFirstEnter is false
     * its published rows are not appended.
     */
    public void getSortedDownloadList() {
        mDownloadList.clear();
        mDownloadList = mTask.getRingtoneList(RINGTONE_DOWNLOAD);
    }

    /**
     * isDownloadOrDelete is true after downloads and false after deletions. While storage is
     * unmounted nothing changes. With no download section and new downloads, the header and rows
     * are inserted at mDownloadPos. An existing section is cut out and re-queried, then
     * re-inserted or dropped along with its header. No section and a false flag only redraws.
     */
    public void updateDownloadList(Boolean isDownloadOrDelete) {
        if (mHasUnMounted) {
            return;
        }

        if (mDownloadList.isEmpty() && isDownloadOrDelete) {
            getSortedDownloadList();
            if (mDownloadList.size() > 0) {
                mRingtoneList.add(mDownloadPos,
                        addStaticItem(R.string.online_ringtone, null, true));
                mDownloadPos++;
                mRingtoneList.addAll(mDownloadPos, mDownloadList);
                Log.d(TAG, ">>> updateDownloadList download , mDownloadPos = " + mDownloadPos);
            }
        } else if (mDownloadList.size() > 0) {
            // remove the old download entries from the list
            for (int i = mDownloadPos + mDownloadList.size() - 1; i >= mDownloadPos; i--) {
                Log.d(TAG, "mRingtoneList i = " + i + " ,name = " + mRingtoneList.get(i).fileName
                        + " will be removed!!!");
                mRingtoneList.remove(i);
            }
            getSortedDownloadList();
            Log.d(TAG, ">>> updateDownloadList delete , mDownloadPos = " + mDownloadPos);
            if (mDownloadList.isEmpty()) {
                mRingtoneList.remove(--mDownloadPos);
            }else
            mRingtoneList.addAll(mDownloadPos, mDownloadList);
        }

        // Positions have shifted, so the checked row is located again by URI.
        reloadToneList();
        mFileListView.setVisibility(View.INVISIBLE);
        myAdapter.notifyDataSetChanged();
        mFileListView.setVisibility(View.VISIBLE);
    }

    /**
     * Applies changes queued on mApp by other screens: deletions first, then downloads. Each queue
     * is cleared after use, so a change is applied once.
     */
    public void updateWhenTabChange() {
        if (mApp != null) {
            Log.d("cng", "updateWhenTabChange");
            if(mApp.mDeleteRing != null && mApp.mDeleteRing.size() != 0) {
                updateDownloadList(false);
                mApp.mDeleteRing.clear();
            }
            if(mApp.mDownloadedRing != null && mApp.mDownloadedRing.size() != 0) {
                updateDownloadList(true);
                mApp.mDownloadedRing.clear();
            }
        }
    }

    /**
     * Finds the checked row again after the list changes. A null URI maps to mSilentPos; otherwise
     * the row is searched by URI. If the tone is gone, the fallback is mExistingUri when it can
     * still be opened, else the system default file for mTypes, which is then remembered as
     * mExistingUri. The result can stay -1. With no checked item, the list is only redrawn.
     */
    public void reloadToneList() {
        if (mCheckedFileInfo != null) {
            Log.d(TAG, "mCheckedFileInfo.fileUri = " + mCheckedFileInfo.fileUri);
            if (mCheckedFileInfo.fileUri == null) {
                mCheckedItems = mSilentPos;
            } else {
                Log.d(TAG, "mCheckedFileInfo.fileUri = " + mCheckedFileInfo.fileUri);
                mCheckedItems = getRingtonePosition(mRingtoneList, mCheckedFileInfo.fileUri);
                if (mCheckedItems == -1){
                    // A URI that can be opened may still be absent from the list, in which case
                    // this search also gives -1.
                    if (mExistingUri != null && isRingtoneExist(mActivity, mExistingUri)) {
                        mCheckedItems = getRingtonePosition(mRingtoneList, mExistingUri);
                    } else {
                        String uriString = getDefaultUri (mTypes, getDefaultRingtoneFile (mTypes));
                        Uri defaultUri = uriString != null ? Uri.parse(uriString) : null;
                        if (defaultUri != null) {
                            mCheckedItems = getRingtonePosition(mRingtoneList, defaultUri);
                            mExistingUri = defaultUri;
                        }
                    }
                    
                }
            }
            Log.d(TAG, "mCheckedItems = " + mCheckedItems);
            if (mCheckedFileInfo.fileUri != null) {
                Log.d(TAG, "Uri = " + mCheckedFileInfo.fileUri);
            }
            mFileListView.setItemChecked(mCheckedItems, true);
            mFileListView.setSelection(mCheckedItems);
        }
        mFileListView.setVisibility(View.INVISIBLE);
        myAdapter.notifyDataSetChanged();
        mFileListView.setVisibility(View.VISIBLE);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AlertDialog.Builder builder = null;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        switch (item.getItemId()) {
            case RINGTONE_DOWNLOAD:
                builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(mActivity.getString(R.string.delete_warning))
                        .setCancelable(false).setTitle(mActivity.getString(R.string.menu_delete))
                        .setPositiveButton(mActivity.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // stop the ringtone if the deleted one is the checked one
                                        if (mCheckedItems == position) {
                                            stopAnyPlayingRingtone();
                                        }
                                        onOperationDelete(position);
                                        reloadToneList();
                                    }
                                })
                        .setNegativeButton(mActivity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                builder.create().show();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs when storage is unmounted: download and SD card lists are cleared and mIsRefresh is set
     * false, so getRingtoneData skips the queries. The rebuilt list holds only the default, silent
     * and cached system rows. This runs synchronously on the main thread.
     */
    public void updateUsbStorageMode() {
        Log.d(TAG, ">>>updateUsbStorageMode ");
        mRingtoneList.clear();
        mSdcardList.clear();
        mDownloadList.clear();
        mIsRefresh = false;
        mRingtoneList.addAll(mTask.getRingtoneData());
        Log.d(TAG, "<<<updateUsbStorageMode ");
        reloadToneList();
    }

    /**
     * Like updateUsbStorageMode but with mIsRefresh true, so download and SD card tones are
     * re-queried, while system tones come from the kept cache.
     */
    public void updateAllRingtoneList() {
        Log.d(TAG, "updateAllRingtoneList ");
        mRingtoneList.clear();
        mSdcardList.clear();
        mDownloadList.clear();
        mIsRefresh = true;
        mRingtoneList.addAll(mTask.getRingtoneData());
        reloadToneList();
    }

    public void updateWhenActivityResume() {
        Log.d(TAG, "updateWhenActivityResume ");
        updateWhenTabChange();
    }

    /**
     * Returns the build property naming the default file for the given type. The initial value is
     * the ringtone property, so -1 or any unmatched type uses it. The value 32 takes the
     * notification branch, and TYPE_VIDEO_CALL reads "ro.gn.default.videocall".
     */
    private String getDefaultRingtoneFile(int type) {
        String filename = SystemProperties.get(DEFAULT_RINGTONE_PROPERTY_PREFIX + Settings.System.RINGTONE);
        switch (type) {
            case TYPE_RINGTONE:
            case TYPE_RINGTONE2:
                filename = SystemProperties.get(DEFAULT_RINGTONE_PROPERTY_PREFIX + Settings.System.RINGTONE);
                break;
            case TYPE_NOTIFICATION:
            case TYPE_NOTIFICATION2:
            case 32:
                filename = SystemProperties.get(DEFAULT_RINGTONE_PROPERTY_PREFIX + Settings.System.NOTIFICATION_SOUND);
                break;
                
            case TYPE_ALARM:
                filename = SystemProperties.get(DEFAULT_RINGTONE_PROPERTY_PREFIX + Settings.System.ALARM_ALERT);
                break;
            case TYPE_VIDEO_CALL:
                filename = SystemProperties.get("ro.gn.default.videocall");
                break;
            default:
                break;
        }
        Log.d(TAG, "getDefaultRingtoneFile = " + filename);
        return filename;
    }

    /**
     * Picks the system audio directory for the type and queries the internal audio table for a row
     * whose DATA equals that directory plus filename. For TYPE_ALARM (4) and file f, the selection
     * is DATA = '/system/media/audio/alarms/f'. Returns the matching content URI as a string, or
     * null when nothing matches.
     */
    private String getDefaultUri (int type, String filename) {
        String where = "'/system/media/audio/ringtones/";
        switch (type) {
            case TYPE_RINGTONE:
            case TYPE_RINGTONE2:
                where = "'/system/media/audio/ringtones/";
                break;
            case TYPE_NOTIFICATION:
            case TYPE_NOTIFICATION2:
            case 32:
                where = "'/system/media/audio/notifications/";
                break;
            case TYPE_ALARM:
                where = "'/system/media/audio/alarms/";
                break;
            case TYPE_VIDEO_CALL:
                where = "'/system/media/audio/ringtones/";
                break;
            default:
                break;
        }

        Cursor cursor =  mApp.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
                MediaStore.Audio.Media._ID
        }, MediaStore.Audio.Media.DATA+" = " + where + filename +"'", null, null);
        long rowId = 0;
        String uri = null;
        // When several rows match, the last one read wins.
        while (cursor.moveToNext()) {
            rowId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, rowId).toString();
        }
        cursor.close();
        return uri;
    }
    private void registerReceiver() {
        mRingtoneReceiver = new RingtoneReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Media mount and unmount broadcasts carry a file: data URI, so the filter needs the
        // "file" scheme to match them.
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        mActivity.registerReceiver(mRingtoneReceiver, intentFilter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((RingtoneTabActivity) activity).initNative(this);
        Log.d(TAG, "onAttach..");
    }

    /**
     * Loads rows in the background: doInBackground runs getRingtoneData, and each row published on
     * the way is appended by onProgressUpdate during the first load. The refresh methods also call
     * getRingtoneData and getRingtoneList directly on the main thread.
     */
    public class RingtoneLoadTask extends AsyncTask<String, FileInfo, Void> {
        private Context context;
        private MyAdapter adapter;

        /**
         * Rebuilt on every getRingtoneData call and returned to callers, who copy it into
         * mRingtoneList with addAll.
         */
        private List<FileInfo> mList = new ArrayList<FileInfo>();

        public RingtoneLoadTask(Context mContext, MyAdapter mAdapter) {
            this.context = mContext;
            this.adapter = mAdapter;
            
        }

        @Override
        protected Void doInBackground(String... params) {
            // A first load started again queries every location afresh; loads run one at a time,
            // so the cancelled one has finished with the lists.
            if (mIsFirstEnter) {
                mDownloadList.clear();
                mSystemList.clear();
                mSdcardList.clear();
                mIsRefresh = true;
            }
            getRingtoneData();
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "onPostExecute ");
            mFileListView.setItemChecked(mCheckedItems, true);
            mFileListView.requestFocus();
            mActivity.setVolumeControlStream(mRingtoneManager.inferStreamType());
            loadLisneter.loadComplete();
            if (mIsFirstEnter) {
                mIsFirstEnter = false;
            }
        }

        /**
         * Appends one published row per call while mIsFirstEnter is set. mCheckedItems is computed
         * as an index into mList, so it points at the right streamed row only because
         * getRingtoneData publishes rows in the same order it adds them to mList.
         */
        @Override
        public void onProgressUpdate(FileInfo... files) {
            // A row sent before a cancel may arrive after it, when the lists may be gone.
            if (isCancelled()) {
                return;
            }
            if (mIsFirstEnter) {
                mRingtoneList.add(files[0]);
                mFileListView.setVisibility(View.INVISIBLE);
                myAdapter.notifyDataSetChanged();
                mFileListView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Queries one location through a new GNRingtoneManager, which becomes the shared
         * mRingtoneManager. The DRM flag comes from the intent, and the picker type is applied
         * only to the phone location. Returns the tone rows only; the section header is published
         * but not included.
         */
        private List<FileInfo> getRingtoneList(int audioLocation) {
            List<FileInfo> resArr = new ArrayList<FileInfo>();
            Boolean hasTitle = false;

            mRingtoneManager = new GNRingtoneManager(mActivity, audioLocation);
            boolean includeDrm = mIntent
                    .getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);
            mRingtoneManager.setIncludeDrm(includeDrm);
            if (mTypes == -1) {
                mTypes = mIntent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1);
                Log.d(TAG, "get the ringtongmanger types = " + mTypes);
            }
            if (mTypes != -1 && audioLocation == RINGTONE_PHONE) {
                mRingtoneManager.setType(mTypes);
            }
            Cursor cursor = mRingtoneManager.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FileInfo item = new FileInfo();
                    item.fileName = null;
                    item.fileName = cursor.getString(1);
                    Log.d(TAG, "fileName = " + item.fileName);
                    try {
                        // Column 2 holds a base content URI and column 0 the row id, so a base
                        // ending in "/media" with id 42 gives ".../media/42". A failure leaves
                        // fileUri null.
                        item.fileUri = ContentUris.withAppendedId(Uri.parse(cursor.getString(2)),
                                cursor.getLong(0));
                    } catch (Exception e) {
                        Log.e(TAG, "ContentUris " + e.toString());
                    }
                    if (item.fileUri != null) {
                        Log.d(TAG, "fileUri = " + item.fileUri.toString());
                    }
                    item.audioLocation = audioLocation;
                    item.isSelect = false;
                    // The header is published just before the first row, so an empty location
                    // publishes no header, just as mList adds one only for a non-empty list.
                    if (!hasTitle) {
                        switch (audioLocation) {
                            case RINGTONE_PHONE:
                                publishProgress(addStaticItem(R.string.system_ringtone, null, true));
                                break;
                            case RINGTONE_DOWNLOAD:
                                publishProgress(addStaticItem(R.string.online_ringtone, null, true));
                                break;

                            case RINGTONE_SDCARD:
                                publishProgress(addStaticItem(R.string.sdcard_ringtone, null, true));
                                break;
                            default:
                                break;
                        }
                        hasTitle = true;
                    }
                    resArr.add(item);
                    publishProgress(item);
                } while (cursor.moveToNext());
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
            Log.d(TAG, "<<<< getRingtoneList");
            return resArr;
        }

        /**
         * Builds the ordered list: the default row, the silent row, then the download, system and
         * SD card sections, each with its header. If no row is checked yet, the initial choice
         * comes from the existing URI being a default URI, or being null for silent. Otherwise it
         * comes from the saved preference, the existing URI, and finally the system default file.
         */
        public List<FileInfo> getRingtoneData() {
            mList.clear();
            if (mHasDefaultItem) {
                mList.add(0, addStaticItem(R.string.ringtone_default, mUriForDefaultItem, false));
                publishProgress(addStaticItem(R.string.ringtone_default, mUriForDefaultItem, false));
                // Set only when the default row exists; otherwise it keeps its earlier value (-1
                // at first).
                mDefaultRingtonePos = 0;
                if (GNRingtoneManager.isDefault(mExistingUri) && mCheckedItems == -1) {
                    mCheckedItems = mDefaultRingtonePos;
                    mCheckedFileInfo = mList.get(mCheckedItems);
                }
            }
            if (mHasSilentItem) {
                mList.add(addStaticItem(R.string.ringtone_silent, null, false));
                publishProgress(addStaticItem(R.string.ringtone_silent, null, false));
                mSilentPos = mDefaultRingtonePos + 1;
                if (mExistingUri == null && mCheckedItems == -1) {
                    mCheckedItems = mSilentPos;
                    mCheckedFileInfo = mList.get(mCheckedItems);
                }
            }
            
            // An empty SD card cache is part of the condition, so a second call with mIsRefresh
            // still true but SD card tones already cached skips every query.
            if (mIsRefresh && mSdcardList.isEmpty()) {
                Log.d(TAG, ">>>> getRingtoneList ,before get data ");
                mDownloadList.addAll(getRingtoneList(RINGTONE_DOWNLOAD));

                if (mSystemList.isEmpty()) {
                    mSystemList.addAll(getRingtoneList(RINGTONE_PHONE));
                }

                mSdcardList.addAll(getRingtoneList(RINGTONE_SDCARD));
                mIsRefresh = false;
                Log.d(TAG, "<<<< getRingtoneList ,after get data ");
                Log.d(TAG, "<<<< mDownloadList.size =  " + mDownloadList.size());
                Log.d(TAG, "<<<< mSdcardList =  " + mSdcardList.size());
            }
            // Counts the default and silent rows; the increment below steps past the download
            // header.
            mDownloadPos = mList.size();
            if (mDownloadList.size() > 0) {
                mList.add(addStaticItem(R.string.online_ringtone, null, true));
                mDownloadPos++;
                mList.addAll(mDownloadList);
            }
            if (mSystemList.size() > 0) {
                mList.add(addStaticItem(R.string.system_ringtone, null, true));
                mList.addAll(mSystemList);
            }
            if (mSdcardList.size() > 0) {
                mList.add(addStaticItem(R.string.sdcard_ringtone, null, true));
                mList.addAll(mSdcardList);
            }

        // The saved preference is checked before mExistingUri, so a tap made before reloading wins
        // over the caller's value. The silent marker maps to mSilentPos, and any other string is
        // searched as a URI.
        if (mCheckedItems == -1 && mExistingUri != null) {
                String uriStr = mApp.getPreference();
                if (uriStr != null) {
                    if (uriStr.equals(PREFS_SILENT)) {
                        mCheckedItems = mSilentPos;
                        if (mCheckedItems != -1) {
                            mCheckedFileInfo = mList.get(mCheckedItems);
                        }
                    } else {
                        Uri ringtoneUri = Uri.parse(uriStr);
                        if (ringtoneUri != null) {
                            mCheckedItems = getRingtonePosition(mList, ringtoneUri);
                            if (mCheckedItems != -1) {
                                mCheckedFileInfo = mList.get(mCheckedItems);
                            }
                        }
                    }
                }

                // Falls back to the caller's URI, then to the system default file for mTypes;
                // mCheckedFileInfo is set only when a row is found.
                if (mCheckedItems == -1) {
                    mCheckedItems = getRingtonePosition(mList, mExistingUri);
                    if (mCheckedItems == -1) {
                        String uriString = getDefaultUri (mTypes, getDefaultRingtoneFile (mTypes));
                        Uri defaultUri = null;
                        if (uriString != null) {
                            defaultUri = Uri.parse(uriString);
                        }
                        if (defaultUri != null) {
                            mCheckedItems = getRingtonePosition(mList, defaultUri);
                        }
                    }
                    if (mCheckedItems != -1) {
                        mCheckedFileInfo = mList.get(mCheckedItems);
                    }
                }
        }
            
        Log.d(TAG, "finished getRingtoneData");
        return mList;
        }
    }

    private class RingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "received broadcast: " + action.toString());
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                 if (mHasUnMounted) {
                     SystemClock.sleep(USB_STORAGE_FORBBIDEN_LOADING_TIME);
                    updateAllRingtoneList();
                    mHasUnMounted = false;
                }
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            	Log.d("xjx", "received broadcast: " + action.toString() + " mHasUnMounted = " + mHasUnMounted);
            	if (!mHasUnMounted) {
                    updateUsbStorageMode();
                    mHasUnMounted = true;
                }
            }
        }
    }

    /**
     * Presents mRingtoneList to the ListView. Rows named in listTag are drawn with the header
     * layout and disabled. All other rows use the platform single-choice layout, so the ListView's
     * checked state shows on them.
     */
    class MyAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater inflater;

        public MyAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        /**
         * Appends a synchronously built list to mRingtoneList and redraws; it does not clear the
         * existing rows first.
         */
        public void buildData() {
            mRingtoneList.addAll(mTask.getRingtoneData());
            mFileListView.setVisibility(View.INVISIBLE);
            notifyDataSetChanged();
            mFileListView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (listTag.contains(((FileInfo) getItem(position)).fileName)) {
                return false;
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView textView;
            // A new view is inflated on every call, choosing the header layout or the
            // single-choice layout by the same listTag test as isEnabled.
            if (listTag.contains(((FileInfo) getItem(position)).fileName)) {
                view = LayoutInflater.from(mContext).inflate(R.layout.group_list_item_tag, null);
                textView = (TextView) view.findViewById(R.id.text1);
            } else {
                view = LayoutInflater.from(mContext).inflate(
                        android.R.layout.select_dialog_singlechoice, null);
                textView = (TextView) view.findViewById(android.R.id.text1);
            }
            textView.setText(((FileInfo) getItem(position)).fileName);
            return view;
        }

        @Override
        public int getCount() {
            return mRingtoneList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRingtoneList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Empties the shared backing list and redraws; the position fields are not reset here.
         */
        public void clear() {
            mRingtoneList.clear();
            mFileListView.setVisibility(View.INVISIBLE);
            notifyDataSetChanged();
            mFileListView.setVisibility(View.VISIBLE);
        }

        public void add(FileInfo bean) {
            mRingtoneList.add(bean);
        }

    }

    static class ViewHolder {
        public TextView fileName;
    }
}
