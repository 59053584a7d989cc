/*
 * Base for pool jobs. It supplies the stream readers that HttpTask uses, the commit-time ordering
 * for the priority queue, and sendMsg, which wraps a code, payload and task id in a Message for
 * the manager's handler. mCancelFlag is set from the cancelling thread and polled by the read
 * loops between reads. mTaskOver ensures only one terminal message per task is delivered.
 */
package com.obtatec.online.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 *  任务基类，包括所有任务中会常用到的参数和操作
 */
public abstract class OnlineTask implements ThreadPool.Job{

    private static final String TAG = "Online_Task";

    String mData;// 请求到的数据
    byte[] mBdata;// 请求到的数据
    Handler mHandler;// 用于发送回调信息的handler
    InputStream mIns; // 用于保存读取文件流的InputStream对象
    int mTaskId;// 任务id
    long mCommitTime;// 任务提交时间,用于在优先级中的排序方法
    /**
     * A double, so the fractions in getFile are not cut off by integer division.
     */
    double mFileSize;// 调用者传入的文件大小，用于更新进度时的计算
    
    volatile Boolean mCancelFlag = false;// 可中断任务的取消标志位
    boolean mTaskOver = false;// 任务结束后不再给handler发送信息的标志位

    /**
     * http请求结果的缓冲方法
     *
     * @param is
     *            inputstream
     * @return data 返回获得的http请求
     */
    protected byte[] readInStream(InputStream is) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            // A cancel stops the loop between reads, and the bytes buffered so far are still
            // returned.
            while (!mCancelFlag && (len = is.read(buffer)) != -1) {// 从输入流中读取数据
                outStream.write(buffer, 0, len);
            }
            // On cancel or IOException the partial array is still returned, but mTaskOver is
            // already set, so the caller's later RECEIVE is not delivered.
            if (mCancelFlag) {
                sendMsg(Constant.TASK_CANCELED, null, mTaskId);
            }
        }catch (IOException e) {
            if (mCancelFlag) {
                sendMsg(Constant.TASK_CANCELED, null, mTaskId);
            } else {
                sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
            }
            e.printStackTrace();
        } finally {
            try {
                outStream.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();// 字节数组输出流转换成字节数组，做http请求结果的返回值。
    }

    /**
     * fileName写入文件方法
     *
     * @param in
     *            inputstream
     * @param saveName
     *            要保存的文件名
     */
    protected File getFile(InputStream in, String saveName) {
    	Log.i(TAG, "fileName is : " + saveName);
    	// saveName is used as the path exactly as given.
    	File f = new File(saveName);// 创建保存的文件
    	
    	byte[] buffer = new byte[1024];
    	int len = -1;
    	FileOutputStream out = null;
    	double streamSize = 0;// 已下载的文件流量
    	double progressSize = 0;// 更新进度时用到的中间值
    	try {
    		out = new FileOutputStream(f);
    		while (!mCancelFlag && (len = in.read(buffer)) != -1) {// 从输入流中读取数据
    			out.write(buffer, 0, len);
    			streamSize += len;
    			// An update fires when the fraction has grown by at least 0.01 since the last one,
    			// or when the count equals the expected size; with mFileSize 102400, each full
    			// 1024-byte read adds 1 percent.
    			if ((mFileSize != 0 && ((streamSize / mFileSize) - progressSize) >= 0.01)
    					|| streamSize == mFileSize) {
    				progressSize = streamSize / mFileSize;
    				sendMsg(Constant.PROGRESS_UPDATE, (int) (streamSize / mFileSize * 100), mTaskId);
    			}
    		}
    		// After a cancel the partly written file is kept and still returned.
    		if (mCancelFlag) {
    			sendMsg(Constant.TASK_CANCELED, null, mTaskId);
    		}
    	} catch (IOException e) {
    		if (mCancelFlag) {
    			sendMsg(Constant.TASK_CANCELED, null, mTaskId);
    		} else {
    			sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
    		}
    		e.printStackTrace();
    	} finally {
    		try {
    			if (out != null) {
    				out.close();
    			}
    			in.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
        return f;
    }

    @Override
    public int compareTo(ThreadPool.Job another) {
        int result = 0;
        switch (ThreadPool.PRIO_POLICY) {
        default:
            if (this.mCommitTime <= ((OnlineTask) another).mCommitTime) {
                result = this.mCommitTime < ((OnlineTask) another).mCommitTime ? -1 : 0;
            } else {
                result = 1;
            }
            break;
        case Constant.LIFO:
            if (this.mCommitTime >= ((OnlineTask) another).mCommitTime) {
                result = this.mCommitTime > ((OnlineTask) another).mCommitTime ? -1 : 0;
            } else {
                result = 1;
            }
            break;
        }
        return result;
    }

    @Override
    public void cancelTask() {
        Log.i(TAG, "cancelTask");
        mCancelFlag = true;
    }
    
    /**
     * 用于给handler返回执行情况相关信息
     *
     * @param what
     *            类型
     * @param obj
     *            要返回的数据
     * @param taskId
     *            可用来区分结果
     */
    protected synchronized void sendMsg(int what, Object obj, int taskId) {
        // Once a non-progress message is sent, every later call is ignored, progress included;
        // progress messages never set the flag.
        if (!mTaskOver) {
            Message msg = new Message();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(Constant.DATA, obj);
            map.put(Constant.TASK_ID, taskId);
            msg.what = what;
            msg.obj = map;
            // mHandler must be set before the task runs.
            mHandler.sendMessage(msg);

            if (what != Constant.PROGRESS_UPDATE){
                mTaskOver = true;
            }
        }
    }
}
