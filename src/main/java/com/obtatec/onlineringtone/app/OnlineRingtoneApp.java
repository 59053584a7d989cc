/*
 * Keeps process-wide state for the online ringtone feature. It finds the ringtone folders on the
 * first two storage volumes, indexes the ringtones already saved there, and tracks the network
 * type through a connectivity broadcast receiver. onCreate must run its steps in order, because
 * the folder paths are set before the scan reads them. Other code reads the public lists and
 * currentNetStatus directly, picks a save volume with hasAvailable, asks the media scanner to pick
 * up changes, and keeps one selected URI in shared preferences.
 */
package com.obtatec.onlineringtone.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.onlineringtone.data.NetStatus;
import com.obtatec.onlineringtone.util.DownloadHelper;
import com.obtatec.ringtonesettings.R;
import com.obtatec.utils.ProductConfiguration;

import java.io.File;
import java.util.ArrayList;

public class OnlineRingtoneApp extends Application {

	private final String TAG = "OnlineRingtone";
	private final boolean DEBUG = true;
	/**
	 * Created and registered in registerNetWatcher; onTerminate unregisters it only when it was
	 * set.
	 */
	private BroadcastReceiver mConnReceiver;
	/**
	 * Seeded by getNetStatus in onCreate, then overwritten by the receiver on each connectivity
	 * broadcast.
	 */
	public NetStatus currentNetStatus = NetStatus.NO_NET;

	public static String mUASting;
	/**
	 * Evaluated once, at class load, from the primary external storage;
	 * notifySecondFileSystemChanged uses it as the rescan root.
	 */
	public static String PATH_PROFIX = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
	public static String RINGTONE_PATH = "/"+Environment.DIRECTORY_RINGTONES+"/";
	public static DownloadHelper mDownloadHelper = null;
	/**
	 * These defaults are replaced in onCreate by paths built from the storage volume list.
	 */
	public static String SDCARD = "/mnt/sdcard"+RINGTONE_PATH;
	public static String SDCARD2 = "/mnt/sdcard2"+RINGTONE_PATH;
	private static final String IS_TEST_EVN_FOLDER = "/ringtone1234567890";
	public static boolean IS_TEST_EVN = false;
	public static String PREFS_TAG = "saved_uri";
	public static String PREFS_NAME ="com.gn.nativeRingtone";

	/**
	 * Entries have the form folderName#fileNameWithoutExtension and are filled by init;
	 * mExistRingSdcard2 holds only entries not already present here.
	 */
	public ArrayList <String> mExistRing = new ArrayList< String>();
	public ArrayList < String > mExistRingSdcard2 = new ArrayList< String>();
	public ArrayList <String> mDeleteRing = new ArrayList<String>();
	public ArrayList <String> mDownloadedRing = new ArrayList< String>();

	/**
	 * Records whether the secondary-volume toast was shown last, so hasAvailable announces each
	 * switch between volumes once.
	 */
	public boolean firstToast = false;

	private SharedPreferences settings = null;

	// The test environment is enabled by a marker folder on either storage volume
	private void initEnvFlag(){
		File myFirstFolder = new File(getSdcardPath(0) + IS_TEST_EVN_FOLDER);
		File mySecondFolder = new File(getSdcardPath(1) + IS_TEST_EVN_FOLDER);
		if ((myFirstFolder.exists() && myFirstFolder.isDirectory()) || (mySecondFolder.exists() && mySecondFolder.isDirectory())){
			IS_TEST_EVN = true;
			Log.d(TAG,"online ringtone is test environment!");
		}else {
			Log.d(TAG,"online ringtone is product environment!");
		}
	}
	/**
	 * Rebuilds both indexes from scratch. Only files one folder below the ringtone directory are
	 * indexed, and names ending in .part are skipped. For example, SDCARD/abc/song.mp3 becomes
	 * abc#song, while a file lying directly in SDCARD is ignored. If the primary folder does not
	 * exist, it is created and nothing is indexed from it.
	 */
	public void init (){
		mExistRing.clear();
		mExistRingSdcard2.clear();
		Log.d(TAG,"mExistRing.clear()");
		File file = new File(SDCARD);
		if (!file.exists()){
			boolean issuc = file.mkdirs();
			Log.d(TAG,"create dir "+issuc);
		}else{
			File[] files =  file.listFiles();
			int size = files == null ? 0 : files.length;
			if (size != 0){
				for (File f:files){
					if (f.isDirectory()){
						String dirName = f.getName();
						Log.d(TAG,"directory name = "+dirName);
						File [] listFiles = f.listFiles();
						for (File lf:listFiles == null ? new File[0] : listFiles){
							String name = lf.getName();
							if (name.endsWith(".part")){
								continue;
							}else{
								int dot = name.lastIndexOf(".");
								// Only the last extension is cut, so a.b.mp3 yields a.b, and a
								// name without a dot is kept whole.
								name = dot >= 0 ? name.substring(0, dot) : name;
								mExistRing.add(dirName + "#" + name);
								Log.d(TAG,"directory name = "+dirName+",name = "+name);
							}
						}
					}
				}
			}
		}

		// The secondary scan runs after the primary one because it filters against mExistRing, so
		// a ringtone present on both volumes is listed once, under the primary.
		File file2 = new File(SDCARD2);
		if (!file2.exists())
			Log.d(TAG,"sdcard2 not exist!");
		else{
			Log.d(TAG,"File[] files = file2.listFiles()");
			File[] files =  file2.listFiles();
			int size = files == null ? 0 : files.length;
			if (size != 0){
				for (File f:files){
					if (f.isDirectory()){
						String dirName = f.getName();
						Log.d(TAG,"directory2 name = "+dirName);
						File [] listFiles = f.listFiles();
						for (File lf:listFiles == null ? new File[0] : listFiles){
							String name = lf.getName();
							if (name.endsWith(".part")){
								continue;
							}else{
								int dot = name.lastIndexOf(".");
								name = dot >= 0 ? name.substring(0, dot) : name;
								String path = dirName + "#" + name;
								if (!mExistRing.contains(path)){
									mExistRingSdcard2.add(dirName + "#" + name);
									Log.d(TAG,"directory2 name = "+dirName+",name = "+name);
								}else{
									Log.d(TAG,"directory2 name = "+dirName+",name = "+name+",has exits in sdcard");
								}
							}
						}
					}
				}
			}
		}
	}
	public OnlineRingtoneApp(){
		super();
		Log.d(TAG,"OnlineRingtoneApp init");
	}
	/**
	 * Returns the path of the volume at the given index in StorageManager's list, or the primary
	 * external storage when the index is past the end. On a one-volume device, index 1 therefore
	 * gives the same path as index 0, so SDCARD2 equals SDCARD and the duplicate check in init
	 * drops every secondary entry.
	 */
	private String getSdcardPath(int position){
		String path ="";
		StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
		int count = storageVolumes.length;
		if (position < count){
			path = storageVolumes[position].getPath();
		}else{
			path = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
		}
		Log.d(TAG,"path="+path);

		return path;
	}
	@Override
	public void onCreate() {
		// The status is read once before the receiver is registered, so a value exists before any
		// broadcast arrives.
		currentNetStatus = getNetStatus();
		registerNetWatcher ();
		// SDCARD and SDCARD2 must be set here, before init scans them.
		SDCARD = getSdcardPath(0)+ RINGTONE_PATH;
		SDCARD2 = getSdcardPath(1) +RINGTONE_PATH;
		
		initEnvFlag();
		init();
		if (DEBUG)
			Log.d(TAG, "onCreate invoke ");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG,"onTerminate");
		if (mConnReceiver != null){
			unregisterReceiver(mConnReceiver);
		}
	}
	/**
	 * Wi-Fi wins when both Wi-Fi and mobile report connected. If the active network is connected
	 * but is neither type, the result stays NO_NET.
	 */
	private NetStatus getNetStatus() {
		ConnectivityManager connectMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetStatus status = NetStatus.NO_NET;
		if ( null != info && info.isConnected()) {
			if ( null != wifiNetInfo && wifiNetInfo.isAvailable() && wifiNetInfo.isConnected()) {
				status = NetStatus.WIFI_NET;
			} else if ( null != mobNetInfo && mobNetInfo.isAvailable() && mobNetInfo.isConnected()) {
				status = NetStatus.MOB_NET;
			}
		} else {
			status = NetStatus.NO_NET;
		}
		return status;     
	}

	private void registerNetWatcher () {
		mConnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager connectMgr = (ConnectivityManager)
						getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectMgr.getActiveNetworkInfo();
				// Like getNetStatus, Wi-Fi wins over mobile. When neither matches, it leaves
				// currentNetStatus unchanged rather than setting NO_NET.
				if (info == null || !info.isConnected()) {
					currentNetStatus = NetStatus.NO_NET;
					Log.i(TAG, "Net connectivity have closed!");
					return;
				}

				NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ( null != wifiNetInfo && wifiNetInfo.isAvailable() 
						&& wifiNetInfo.isConnected() ) {
					Log.i(TAG, "current net is WIFI");
					currentNetStatus = NetStatus.WIFI_NET;
				} else if ( null != mobNetInfo && mobNetInfo.isAvailable() 
						&& mobNetInfo.isConnected() ) {
					Log.i(TAG, "current net is 3G/2G");
					currentNetStatus = NetStatus.MOB_NET;
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnReceiver, intentFilter);

	}

	public static float getScreenDensity () {
		return Resources.getSystem().getDisplayMetrics().density;
	}
	// Returns the path of the first volume with more than size bytes free, or null if none has
	public String hasAvailable (int size){
		StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
		// Volumes are tried in StorageManager order. A volume qualifies only when its free bytes
		// (block size times available blocks) exceed size strictly, so a size of 0 needs just one
		// free byte. A path that StatFs rejects is skipped.
		for (StorageVolume v:storageVolumes){
			StatFs mStatFs;
			try {
				if (null != v)
					mStatFs = new StatFs(v.getPath());
				else
					mStatFs = new StatFs(Environment.getDataDirectory().getPath());
			} catch (IllegalArgumentException e) {
				continue;
			}
			long blockSize = mStatFs.getBlockSize();
			long blocks = mStatFs.getAvailableBlocks();
			Log.d("cng","path  = "+v.getPath());
			if (blockSize *blocks <= size){
				continue;
			}else{
				// The toasts alternate: choosing a secondary path shows save_to_sdcard2 once and
				// sets firstToast, and a later choice of the primary path shows save_to_sdcard
				// once and clears it.
				if (v.getPath().equals("/mnt/sdcard2") || "/storage/sdcard1".equals(v.getPath())){   
					if (!firstToast){
						Toast.makeText(this, R.string.save_to_sdcard2, Toast.LENGTH_SHORT).show();
						firstToast = true;
					}
				}
				if (v.getPath().equals("/mnt/sdcard") || "/storage/sdcard0".equals(v.getPath())){
					if (firstToast){
						Toast.makeText(this, R.string.save_to_sdcard, Toast.LENGTH_SHORT).show();
						firstToast = false;
					}                  
				}
				return v.getPath();
			}
		}
		return null;
	}
	
	/**
	 * A directory path sends a media-mounted broadcast to the media scanner receiver covering the
	 * whole PATH_PROFIX root, not just that directory. A file path sends a single-file scan, and a
	 * null path sends nothing.
	 */
	public void notifySecondFileSystemChanged(String path){
		if (null != path) {
			Intent intent = null;
			File fileName = new File(path);
			if (fileName.isDirectory()) {
				intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
				intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
				intent.setData(Uri.fromFile(new File(PATH_PROFIX)));
				Log.v(TAG, "directory changed, send broadcast:" + intent.toString());
			} else {
				intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(path)));
				Log.v(TAG, "file changed, send broadcast:" + intent.toString());
			}
			sendBroadcast(intent);
		}
	}
	

	/**
	 * Stores one URI under PREFS_TAG in the PREFS_NAME file, replacing any earlier value; commit
	 * writes it synchronously before returning.
	 */
	public void savePreference(String uri) {
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_TAG, uri);
		Log.d(TAG, "set selected uri = " + uri);
		editor.commit();
	}
	
	public String getPreference() {
	    settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // Returns null when no URI has been saved yet.
	    String uri = settings.getString(PREFS_TAG, null);
	    Log.d(TAG, "get selected uri = " + uri);
	    return uri;
	}
	
	/**
	 * Appends the package version name to the configured UA string and caches the result in the
	 * static mUASting. Any failure is swallowed and the previous cached value is returned, which
	 * is null on the first call.
	 */
	public String getUAString(){
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			mUASting = ProductConfiguration.getUAString() + " VersionName/" + info.versionName;
		} catch (Exception e) {
		}
		return mUASting;
	}
	
}
