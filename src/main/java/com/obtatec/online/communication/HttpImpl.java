/*
 * Queues HTTP jobs on the shared ThreadPool and records each returned Future in the pool's task
 * map, so a later cancel can find the job by its key.
 */
package com.obtatec.online.communication;

import android.os.Handler;

/**
 *  用Http协议实现的请求
 */
class HttpImpl extends OnlineTransport {

    private static final String TAG = "Online_HttpImpl";

    protected int sendFormData(String url, String jsonData, Handler recHandler,String requestMethord, String fileName, long fileSize) {
        //该taskId用于外部调用该task后返回的标识,用于取消任务
        int taskId = ThreadPool.getInstance().getTaskid();
        Future fu = ThreadPool.getInstance().submit(new HttpTask(url, jsonData, recHandler,requestMethord, taskId, fileName, fileSize));
        // Keyed by the Integer task id, which is the key OnlineManager.cancelTask looks up.
        ThreadPool.getInstance().getTaskList().put(taskId, fu);
        return taskId;
    }

    protected String sendData(int printData, Handler recHandler) {
        Future fu = ThreadPool.getInstance().submit(new HttpTask(printData, recHandler));
        // This path keys the map by a random UUID string instead of an int id.
        String uuidStr = super.getUuid();
        ThreadPool.getInstance().getTaskList().put(uuidStr, fu);
        return uuidStr;
    }
}
