/*
 * Holds the message codes a task posts to the manager's handler, the two queue-ordering policies,
 * and the map keys under which each message carries its task id and payload.
 */
package com.obtatec.online.communication;

/**
 *  放置请求回调时用到的常量
 */
public class Constant {
    public static final int RECEIVE = 1;                //收到结果
    public static final int TASK_CANCELED = 2;          //任务取消
    public static final int PROGRESS_UPDATE = 3;        //更新进度
    public static final int URL_ERROR = 101;            //地址错误
    public static final int NETWORK_EXCEPTION = 102;    //网络异常
    public static final int CMCC_EXCEPTION = 103;        //运营商切换网络异常
    /**
     * Only OnlineTask.compareTo reads the policy; any value other than LIFO orders like FIFO.
     */
    public static final int FIFO = 201;                 //优先级策略fifo
    public static final int LIFO = 202;                 //优先级策略lifo
    public static final String TASK_ID = "taskId";      //taskId的key
    public static final String DATA = "data";           //data的key
}
