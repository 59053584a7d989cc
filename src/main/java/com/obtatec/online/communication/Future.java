/*
 * Handle for a queued or running job, used to cancel it or poll progress.
 */
package com.obtatec.online.communication;

/**
 *  对外提供的接口，用于取消任务
 */
public interface Future {
    public void cancel();
    public int getProcess();
}
