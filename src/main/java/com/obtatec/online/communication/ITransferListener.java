/*
 * Callbacks that OnlineManager's handler invokes with a task's result, progress, cancellation or
 * error code.
 */
package com.obtatec.online.communication;

import java.io.File;

public interface ITransferListener {
    void onReceive(int taskId, File file);
    void onReceive(int taskId, byte[] byta);
    void onProgressUpdate(int taskId, int process);
    void onTaskCanceled(int taskId);
    void onTaskFailed(int taskId, int errorStatus);//数据回调接口
}
