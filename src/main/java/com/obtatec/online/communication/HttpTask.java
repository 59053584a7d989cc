/*
 * Runs one HTTP request on a pool thread and reports the outcome through OnlineTask.sendMsg.
 * runHttpTask opens the connection, then either streams the body into a file with progress updates
 * or reads it into a byte array. cancelTask can run on another thread at any time: it sets the
 * shared flag, disconnects to unblock pending I/O and posts TASK_CANCELED. Only the first terminal
 * message reaches the handler, so later results from the worker thread are dropped.
 */
package com.obtatec.online.communication;

import android.os.Handler;
import android.util.Log;

import com.obtatec.onlineringtone.app.OnlineRingtoneApp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 *
 *  内部impl实现的http请求方式
 *
 */
public class HttpTask extends OnlineTask {
    private static final String TAG = "Online_HttpTask";
    private String mUrl;
    private String mJsonData;
    private int mTestData;
    private String mFileName;
    HttpURLConnection mConn;
    private String mMethord;

    /**
     * Sets no URL, task id or commit time, so the commit time stays 0 and such tasks sort first
     * under FIFO and last under LIFO.
     */
    HttpTask(int data, Handler handler) {
        mTestData = data;
        mHandler = handler;
    }

    HttpTask(String url, String jsonData, Handler handler, String requestMtthord, int taskId, String fileName, long fileSize) {
        // All spaces are removed from the url and the file name before they are stored.
        url = url.replace(" ", "");
        if(fileName != null){
            fileName = fileName.replace(" ", "");
        }
        mUrl = url;
        mJsonData = jsonData;
        mHandler = handler;
        mTaskId = taskId;
        // Commit time decides this task's place in the priority queue.
        mCommitTime = new Date().getTime();
        if (requestMtthord != null){
            mMethord = requestMtthord;
        }else{
            mMethord = "GET";
        }
        if (fileName != null) {
            mFileName = fileName.trim();
            Log.i(TAG, fileName);
        }
        // A size of 0 leaves mFileSize at 0, which makes getFile send no progress updates.
        if (fileSize != 0) {
            mFileSize = fileSize;
        }
    }

    @Override
    public void runTask() {
        Log.i(TAG, "runTask");
        // Called from Worker.run on a pool thread. A test task, which has no url, only prints.
        if (mUrl == null) {
            runTestPrint();
        } else {
            runHttpTask(mUrl, null, mJsonData);
        }
    }

    /**
     *  做一些打印或者sleep,用于测试用
     */
    void runTestPrint() {
        for (int i = 1; i <= 2; i++) {
            if (mCancelFlag)
                break;
            try {
                Log.i(TAG, "Prio is : " + mTestData + "---" + i);
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Every path ends in a sendMsg call; whichever non-progress message comes first wins, because
     * sendMsg then marks the task over.
     */
    void runHttpTask(String url, String method, String jsonData) {
        if (mCancelFlag) {
            sendMsg(Constant.TASK_CANCELED, null, mTaskId);
        } else {
            //构建请求
            URL requestUrl;
            try {
                StringBuffer sBuffer = new StringBuffer(url);
                // The parameter goes in just before the first '&', so "a?x=1&y=2" becomes
                // "a?x=1&t=1&y=2"; a url without one gets it at the end.
                if (url.indexOf('&') >= 0) {
                    sBuffer.insert(url.indexOf('&'), "&t=1");
                } else {
                    sBuffer.append(url.indexOf('?') >= 0 ? "&t=1" : "?t=1");
                }
                requestUrl = new URL(sBuffer.toString());
            } catch (MalformedURLException e) {
                Log.i(TAG, "MalformedURLException");
                super.sendMsg(Constant.URL_ERROR, null, mTaskId);
                e.printStackTrace();
                return;
            }

            try {
                mConn = (HttpURLConnection) requestUrl.openConnection();
                mConn.setRequestMethod(mMethord);
                // 6 seconds to connect and 90 seconds per read before an IOException is thrown.
                mConn.setConnectTimeout(6000);
                mConn.setReadTimeout(90 * 1000);
                String ua = OnlineRingtoneApp.mUASting;
                Log.d(TAG, "runHttpTask ua = " + ua );
                Log.d(TAG, "runHttpTask url = " + mConn.getURL());
                mConn.setRequestProperty("User-Agent",ua );
                if (jsonData != null) {
                    mConn.setDoOutput(true);
                    OutputStream out = mConn.getOutputStream();
                    out.write(jsonData.getBytes("UTF-8"));
                    out.close();
                }
                if (mConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A 200 response with an HTML content type is reported as CMCC_EXCEPTION, not
                    // as data.
                    if (mConn != null && mConn.getContentType() != null && mConn.getContentType().contains("text/html")) {
                        super.sendMsg(Constant.CMCC_EXCEPTION, null, mTaskId);//CMCC has no service
                        mConn.disconnect();
                    } else {
                        // Kept in mIns; readInStream and getFile both close it when done.
                        mIns = mConn.getInputStream();
                        //有文件名时写入文件，否则返回byte[]数据
                        if (mFileName != null) {
                            File receiveFile = super.getFile(mIns, mFileName);
                            // Skipped after a cancel; cancelTask has already reported
                            // TASK_CANCELED.
                            if (!mCancelFlag)
                                super.sendMsg(Constant.RECEIVE, receiveFile, mTaskId);
                        } else {
                            byte[] receiveBy = super.readInStream(mIns);
                            if (!mCancelFlag)
                                super.sendMsg(Constant.RECEIVE, receiveBy, mTaskId);
                        }
                    }
                } else {
                    super.sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
                    mConn.disconnect();
                }
            } catch (IOException e) {
                Log.i(TAG, "IOException");
                // A disconnect from cancelTask makes blocked I/O throw, so the flag decides
                // whether this counts as a cancel or a network failure.
                if (mCancelFlag) {
                    sendMsg(Constant.TASK_CANCELED, null, mTaskId);
                } else {
                    sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
                }
                e.printStackTrace();
            }
        }

    }

    @Override
    public void cancelTask() {
        // The flag is set before disconnecting so the worker thread's catch blocks report a cancel
        // rather than a network error.
        mCancelFlag = true;
        if (mConn != null) {
            mConn.disconnect();
        }
        // Posting here marks the task over, so any RECEIVE or error the worker sends afterwards is
        // ignored.
        sendMsg(Constant.TASK_CANCELED, null, mTaskId);
    }
    
    /**
     * HTTP progress reaches callers as PROGRESS_UPDATE messages from getFile instead; this always
     * returns 0.
     */
    @Override
	public int getProgress() {
		return 0;
	}
}
