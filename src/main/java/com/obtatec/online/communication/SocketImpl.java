/*
 * OnlineManager.requestData creates this transport when url is null.
 */
package com.obtatec.online.communication;

/**
 *  使用的Socket请求的方式
 */
class SocketImpl extends OnlineTransport {

    public void addTask(Object Task) {

    }

    public void cancelTask(String uuid) {

    }
}
