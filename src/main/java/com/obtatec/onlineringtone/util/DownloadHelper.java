/*
 * Downloads ringtone files and tracks them per music id so they can be cancelled. addDownTask
 * builds a Download, which at once asks an OnlineManager to fetch the file into a .part file and
 * receives its callbacks. On success the file is renamed to name.extension and handed to the media
 * scanner, then the MusicInfo and the app-level ring lists are updated. Every outcome sets the
 * MusicInfo download state and refreshes the adapter through a Handler. HttpClientDownload instead
 * streams the file with HttpClient on its own thread.
 */
package com.obtatec.onlineringtone.util;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obtatec.online.communication.Constant;
import com.obtatec.online.communication.ITransferListener;
import com.obtatec.online.communication.OnlineManager;
import com.obtatec.onlineringtone.app.OnlineRingtoneApp;
import com.obtatec.onlineringtone.data.MusicInfo;
import com.obtatec.onlineringtone.data.MusicInfo.DownloadStatus;
import com.obtatec.onlineringtone.data.RingtoneAdapter;
import com.obtatec.onlineringtone.data.RingtoneAdapter.ChildViewHolder;
import com.obtatec.ringtonesettings.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadHelper {

    /**
     * Live tasks keyed by MusicInfo id. Entries are removed when a file arrives or a non-cancel
     * failure is reported, and cancel can reach a task only through this map.
     */
    private HashMap<String, Download> mDownloading = new HashMap<String, Download>();

    private static DownloadHelper INSTANCE = null;

    private String TAG = "DownloadHelper";

    private DownloadHelper() {
    }

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * racing threads from each building one.
     */
    public static DownloadHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (DownloadHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DownloadHelper();
                }
            }
        }
        return INSTANCE;

    }

    /**
     * Makes a value usable as one path segment: slashes and backslashes become underscores, and a
     * bare "." or ".." becomes "_" or "__". String.valueOf turns null into "null". Example:
     * "a/b\c" gives "a_b_c".
     */
    private static String toFileName(String name) {
        String s = String.valueOf(name).replace('/', '_').replace('\\', '_');
        return (s.equals(".") || s.equals("..")) ? s.replace('.', '_') : s;
    }

    /**
     * Constructing the Download starts the transfer at once. A second task for the same id
     * replaces the map entry, so cancel then reaches only the newer one.
     */
    public void addDownTask(MusicInfo musicInfo, OnlineRingtoneApp context, RingtoneAdapter download, String sdcard,
            ProgressBar progressBar) {
        String id = musicInfo.getId();
        Log.d(TAG, "id = " + id + "     " + musicInfo.getUrl());
        mDownloading.put(id, new Download(musicInfo, context, download, sdcard, progressBar));
    }

    public void cancel(String id) {
        Log.d(TAG, "cancel id == " + id);
        Download download = mDownloading.get(id);
        if (download != null) {
            download.cancel();
        }
    }

    /**
     * One OnlineManager transfer for a single MusicInfo, acting as its own listener; it owns the
     * target directory, the task id and the cancel flag.
     */
    private class Download implements ITransferListener {

        private MusicInfo mMusicInfo;

        private ProgressBar mProgressBar;

        private String mUrl;

        private OnlineRingtoneApp mContext;

        private OnlineManager mOnlineManager;

        private RingtoneAdapter mDownloaded;

        private String mPath;

        private int mTashId;

        /**
         * Set by cancel so that onTaskFailed can tell a failed cancellation from a failed
         * download; cleared by onTaskFailed or onTaskCanceled.
         */
        private boolean isCanceling;

        public Download(MusicInfo musicInfo, OnlineRingtoneApp context, RingtoneAdapter download, String path,
                ProgressBar progressBar) {
            mDownloaded = download;
            mProgressBar = progressBar;
            mOnlineManager = new OnlineManager(Constant.FIFO);
            mOnlineManager.setTransferListener(this);
            mMusicInfo = musicInfo;
            mUrl = musicInfo.getUrl();
            // The target folder is the sdcard base + RINGTONE_PATH + the sanitized id + a
            // separator, giving one folder per ringtone.
            mPath = path + OnlineRingtoneApp.RINGTONE_PATH + toFileName(musicInfo.getId()) + File.separator;
            File directory = new File(mPath);
            if (!directory.exists()) {
                directory.mkdirs();
                Log.d(TAG, "create directory.");
            }

            mContext = context;
            // Every "B" is removed from the size string before parsing, so "204800B" becomes
            // 204800; any other non-digit text throws NumberFormatException out of the constructor
            // and out of addDownTask, before the map entry is stored.
            mTashId = mOnlineManager.requestData(mUrl, null, null, mPath + toFileName(musicInfo.getName()) + ".part",
                    Long.parseLong(musicInfo.getSize().replace("B", "")));
            Log.d(TAG, "url = " + mUrl + ",path = " + mPath + musicInfo.getName() + ".part,size = "
                    + musicInfo.getSize() + ",mTashId = " + mTashId);
        }

        public int getTaskId() {
            return mTashId;
        }

        /**
         * Only sets the flag and forwards the request; state and UI are updated later in
         * onTaskCanceled or onTaskFailed.
         */
        public void cancel() {
            isCanceling = true;
            Log.d(TAG, "-----------------------------cancel" + mTashId);
            mOnlineManager.cancelTask(mTashId);
        }

        @Override
        public void onReceive(int taskId, byte[] data) {
            Log.d(TAG, "onReceive ....yyyyyyyy...................");
            mDownloading.remove(mMusicInfo.getId());
        }

        private boolean renameFile(File file, String path) {
            Log.d(TAG, "rename path = " + path);
            // File.renameTo reports failure by returning false rather than throwing, and the
            // caller branches on that result.
            boolean rtn = file.renameTo(new File(path));

            Log.d(TAG, "rename " + rtn);
            Log.d(TAG, "---------------------" + file.getAbsolutePath());
            return rtn;
        }

        @Override
        public void onReceive(int taskId, final File file) {
            final String id = mMusicInfo.getId();
            Log.d(TAG, "onReceive id = " + id);
            mDownloading.remove(id);

            // Example: id "42", name "Song" and extension "mp3" give an mPath ending in 42/ and a
            // final file Song.mp3 inside it.
            final String fileAbsolutePath = mPath + toFileName(mMusicInfo.getName()) + "."
                    + toFileName(mMusicInfo.getExtension());

            if (renameFile(file, fileAbsolutePath)) {
                Log.d(TAG, "=========" + fileAbsolutePath);
                Intent intentMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intentMedia.setData(Uri.fromFile(new File(fileAbsolutePath)));
                mContext.sendBroadcast(intentMedia);

                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        mMusicInfo.getExtension());
                MediaScannerConnection.scanFile(mContext, new String[] { fileAbsolutePath },
                        new String[] { mimeType }, new OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                mMusicInfo.setDownloadState(DownloadStatus.DOWNLOADED);
                                // Paths containing "sdcard2" in any letter case are recorded in
                                // mExistRingSdcard2, all others in mExistRing, each as "id#name".
                                if (fileAbsolutePath.toLowerCase().contains("sdcard2") ){
                                    mContext.mExistRingSdcard2.add(id + "#" + mMusicInfo.getName());
                                } else {
                                    mContext.mExistRing.add(id + "#" + mMusicInfo.getName());
                                }
                                mMusicInfo.setSavePath(fileAbsolutePath);
                                Log.d(TAG, "scan file end!");
                                // The refresh goes through mHandler, so notifyDataSetChanged runs
                                // on the Handler's thread rather than directly in this scanner
                                // callback.
                                mHandler.sendEmptyMessage(0);
                                mContext.mDownloadedRing.add(fileAbsolutePath);
                            }
                        });
            } else {
                // The rename failed, so the download is treated as failed and the item shows as
                // downloadable again.
                mDownloading.remove(mMusicInfo.getId());
                mMusicInfo.setDownloadState(DownloadStatus.DOWNLOAD);
                Toast.makeText(mContext, mContext.getString(R.string.net_error) + "," + mMusicInfo.getName() + " 下载失败",
                        Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessage(0);
            }

        }

        @Override
        public void onTaskFailed(int taskId, int reason) {
            // A failure while cancelling is reported as a failed cancel, and in this branch the
            // task stays in mDownloading.
            if (isCanceling) {
                Toast.makeText(mContext, R.string.cancel_failure, Toast.LENGTH_LONG).show();
                mMusicInfo.setDownloadState(DownloadStatus.DOWNLOAD);
                isCanceling = false;
            } else {
                mDownloading.remove(mMusicInfo.getId());
                Log.d(TAG, "onTaskFailed " + reason);
                mMusicInfo.setDownloadState(DownloadStatus.DOWNLOAD);
                Toast.makeText(mContext, mContext.getString(R.string.net_error) + "," + mMusicInfo.getName() + " 下载失败",
                        Toast.LENGTH_LONG).show();
            }
            mHandler.sendEmptyMessage(0);
        }

        @Override
        public void onTaskCanceled(int taskId) {
            // Clears the cancel flag and returns the item to the downloadable state; the map entry
            // is not removed here.
            isCanceling = false;
            Log.d(TAG, "onTaskCanceled .......................");
            mMusicInfo.setDownloadState(DownloadStatus.DOWNLOAD);
            Toast.makeText(mContext, mContext.getString(R.string.cancel_task), Toast.LENGTH_LONG).show();
            mHandler.sendEmptyMessage(0);
        }

        private int count = 0;

        /**
         * The field initializer runs before the constructor body, so this exists before
         * requestData is called. It is bound to the Looper of the thread that built this Download,
         * which must have one.
         */
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage");
                mDownloaded.notifyDataSetChanged();
            }
        };

        @Override
        public void onProgressUpdate(int taskId, int progress) {
            Log.d(TAG, "progress ==== " + progress);
            // Progress for other task ids is ignored. The value is always stored on the MusicInfo,
            // but the bar is touched only while the detail view is visible.
            if (mTashId == taskId) {
                Log.d(TAG, "progress = " + progress + ",mMusicInfo.isDetailVisible = " + mMusicInfo.isDetailVisible()
                        + ",count = " + count);
                mMusicInfo.setProgress(progress);
                if (mMusicInfo.isDetailVisible()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                    Log.d(TAG, "send update .......");
                }

            }
        }

    }

    /**
     * Downloads with HttpClient on a new thread started by its constructor, writing a .part file
     * under RINGTONE_PATH with no sdcard base, then renaming and scanning it. Progress reaches the
     * bar through mHandler in steps of at least 5%.
     */
    private class HttpClientDownload {

        private MusicInfo mMusicInfo;

        private ChildViewHolder mHolder;

        private ProgressBar mProgressBar;

        private String mUrl;

        private OnlineRingtoneApp mContext;

        private String mPath;

        private boolean isCanceling;

        /**
         * Bound to the constructing thread's Looper; arg1 carries the percentage sent from the
         * download thread.
         */
        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(msg.arg1);
            }
        };

        HttpClientDownload(MusicInfo musicInfo, OnlineRingtoneApp context, ChildViewHolder holder) {
            mHolder = holder;
            mProgressBar = holder.progressBar;
            mMusicInfo = musicInfo;
            mUrl = musicInfo.getUrl();
            mPath = OnlineRingtoneApp.RINGTONE_PATH + toFileName(musicInfo.getId()) + File.separator;
            File directory = new File(mPath);
            if (!directory.exists()) {
                directory.mkdirs();
                Log.d(TAG, "create directory.");
            }

            mContext = context;
            // The network and file work run on this thread, so the constructor returns at once.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    download();
                }
            }).start();
        }

        private void renameFile(File file) {
            file.renameTo(new File(OnlineRingtoneApp.RINGTONE_PATH + toFileName(mMusicInfo.getId()) + File.separator
                    + toFileName(mMusicInfo.getName()) + "." + toFileName(mMusicInfo.getExtension())));
            Log.d(TAG, "---------------------" + file.getAbsolutePath());
        }

        private void download() {

            try {
                HttpClient client = new DefaultHttpClient();
                // 参数为要下载的url
                HttpGet get = new HttpGet(mUrl);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                long length = entity.getContentLength();
                InputStream is = entity.getContent();
                if (is != null) {
                    Log.d(TAG, "is != null  " + mPath + mMusicInfo.getName() + ".part" + ",,length = " + length);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // Any leftover .part file from an earlier attempt is deleted so writing starts
                    // from an empty file.
                    File tempFile = new File(mPath + toFileName(mMusicInfo.getName()) + ".part");
                    if (tempFile.exists()) {
                        tempFile.delete();
                        Log.d(TAG, "tempFile.delete()");
                    }
                    tempFile.createNewFile();
                    Log.d(TAG, "11");
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    Log.d(TAG, "1122");
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    Log.d(TAG, "112233");
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    long count = 0;
                    int download_precent = 0;
                    int precent = 0;
                    while ((len = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                        count += len;
                        // Percent is bytes so far over the content length, so 51200 of 1024000
                        // bytes gives 5. A message is sent only when the value has risen by 5 or
                        // more since the last one. If the length is unknown (-1), percent goes
                        // negative and no message is sent.
                        precent = (int) ((double) count / length * 100);
                        Log.d(TAG, "11223344 ");
                        if(precent - download_precent >= 5){
                            download_precent = precent;
                            Message msg = mHandler.obtainMessage();
                            msg.what = 1;
                            msg.arg1 = precent;
                            msg.sendToTarget();
                        }
                    }
                    // Flush the buffered tail to disk before renaming the file
                    bos.close();
                    bis.close();
                    renameFile(tempFile);
                    mMusicInfo.setDownloadState(DownloadStatus.DOWNLOADED);
                    String fileAbsolutePath = mPath + toFileName(mMusicInfo.getName()) + "."
                            + toFileName(mMusicInfo.getExtension());
                    mMusicInfo.setSavePath(fileAbsolutePath);
                    Log.d(TAG, "=========" + fileAbsolutePath);
                    final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            mMusicInfo.getExtension());
                    MediaScannerConnection.scanFile(mContext, new String[] { fileAbsolutePath },
                            new String[] { mimeType }, new OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                    Log.d(TAG, "scan file end!");
                                }
                            });
                }

            } catch (ClientProtocolException e) {
                // ClientProtocolException is caught before IOException, its superclass. Both are
                // only logged, so the item state does not change on failure.
                Log.d(TAG, "ClientProtocolException");
            } catch (IOException e) {
                Log.d(TAG, "IOException");
                e.printStackTrace();
            }
        }

    }
}
