/*
 * Public entry point for requests. requestData passes a request to HttpImpl, which queues an
 * HttpTask on the shared ThreadPool and returns an int task id. Tasks report back by posting
 * Messages to mRecHandler, which unpacks the id and payload and calls the ITransferListener given
 * to setTransferListener. cancelTask finds the job's Future by id in the pool's task map. The
 * listener must be set before any message arrives, since the handler calls it without a null
 * check.
 */
package com.obtatec.online.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 *  向外提供使用的管理类
 */
public class OnlineManager {

    private static final String TAG = "Online_Manager";

    HttpImpl mHttp;
    SocketImpl mSocket;
    ThreadPool mPool;
    OnlineTransport mTransfer;
    public int prioPolicy;

    /**
     * 构造函数
     *
     * @param priors
     *            提供任务优先级策略，是fifo还是lifo
     */
    public OnlineManager(int priors) {
        // The policy is static, so the most recently constructed manager decides the ordering for
        // every task in the shared pool.
        ThreadPool.PRIO_POLICY = priors;
    }

    /**
     * 发送数据请求，可中断；
     *
     * @param url
     *            请求地址，输入完整的请求路径
     * @param jsonData
     *            请求参数
     * @param requestMtthord
     *            请求方式
     * @param fileName
     *            保存的文件名，为null时返回byte[]数据
     * @param fileSize
     *            要写入的文件大小
     * @return int 返回任务id，请求结果返回后以id作为key在hashmap中存取接口数据
     */
    public int requestData(String url, String jsonData, String requestMtthord, String fileName, long fileSize) {
        // Returned as is when url is null; getTaskid also starts at 0, so the first real task gets
        // id 0 too.
        int taskID = 0;
        if (url != null) {
            if (mHttp == null) {
                mHttp = new HttpImpl();
            }
            taskID = mHttp.sendFormData(url, jsonData, mRecHandler,requestMtthord, fileName, fileSize);
        } else {
            mSocket = new SocketImpl();
        }

        return taskID;
    }

    public String sendTestData(String url, int printData) {
        if (mHttp == null) {
            mHttp = new HttpImpl();
        }
        return mHttp.sendData(printData, mRecHandler);
    }

    /**
     *  用于可中断任务中，取消正在运行的任务
     * @param taskID
     *            被取消任务的id
     */
    public void cancelTask(int taskID) {
        Log.i(TAG, "mCancelFlag : " + taskID);
        // The int is boxed to Integer, matching the keys sendFormData stores; removing the entry
        // afterwards makes a repeated cancel with the same id do nothing.
        if (ThreadPool.getInstance().getTaskList().containsKey(taskID)){
            ((Future)ThreadPool.getInstance().getTaskList().get(taskID)).cancel();
            ThreadPool.getInstance().getTaskList().remove(taskID);
        }
    }

    public void setPriporty(int prio, String uuid) {

    }

    /**
     *  数据回调接口，实现ITransferListener接口的onReceive()可拿到请求结果
     */
    ITransferListener mListener;
    public void setTransferListener(ITransferListener mListener){
        this.mListener = mListener;
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the manager, so callbacks
     * run on that thread.
     */
    public Handler mRecHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            HashMap map = (HashMap) msg.obj;
            // Every message comes from OnlineTask.sendMsg, which always puts a HashMap with
            // TASK_ID and DATA into obj.
            int taskId = (int) map.get(Constant.TASK_ID);
            Log.i(TAG, "threadPool taskQueue size is : " + ThreadPool.getInstance().mTaskQueue.size());
            switch (msg.what) {
            case Constant.RECEIVE:
                //判断收到的是文件还是byte[]数据
                if(map.get(Constant.DATA) instanceof File){
                    Log.i(TAG,"receive File");
                    mListener.onReceive(taskId, (File) map.get(Constant.DATA)); // receive file
                }else{
                    mListener.onReceive(taskId, (byte[]) map.get(Constant.DATA)); // receive bytes
                }
                break;
            case Constant.PROGRESS_UPDATE:
                // A whole percentage computed in getFile.
                mListener.onProgressUpdate(taskId, (int) map.get(Constant.DATA));
                break;
            case Constant.TASK_CANCELED:
                mListener.onTaskCanceled(taskId);
                break;
            // URL_ERROR, NETWORK_EXCEPTION, CMCC_EXCEPTION and any other code reach the listener
            // here as the error status.
            default:
                mListener.onTaskFailed(taskId, msg.what);
                break;
            }

        };
    };

}
