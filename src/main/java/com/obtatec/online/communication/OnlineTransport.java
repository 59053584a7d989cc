/*
 * Base for HttpImpl and SocketImpl; getUuid returns a new random UUID string, which
 * HttpImpl.sendData uses as a task-map key.
 */
package com.obtatec.online.communication;

import android.os.Handler;

import java.util.UUID;

/**
 *  impl基类，保存公用变量和方法
 */
class OnlineTransport {
    private static final String TAG = "Online_Transfer";

    protected Handler mRreceiveHandler;

    protected void setTaskPrio(int data, String uuid) {

    }

    protected void cancelRunningTask(String uuid) {

    }

    protected void addTask(Future future) {

    }

    protected ITransferListener mListener;

    /**
     * 构造taskid的公用方法
     *
     * @return String 返回由uuid每获取的一个string格式的id
     */
    protected String getUuid() {
        return UUID.randomUUID().toString();
    }
}
