/*
 * A lazily created singleton around a ThreadPoolExecutor whose work queue is a
 * PriorityBlockingQueue, so waiting jobs run in the order set by Job.compareTo. submit wraps each
 * Job in a Worker, which is both the queued Runnable and the Future returned to callers. The pool
 * also holds the shared task map and the counter that issues int task ids.
 */
package com.obtatec.online.communication;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ThreadPool {

    private static final int MAX_POOL_SIZE = 8;
    private static final int CORE_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_TIME = 10;
    private ExecutorService mExecutor;
    private static ThreadPool mPool;
    // 优先级策略的FIFO和LIFO的int值
    public static int PRIO_POLICY = Constant.FIFO;
    /**
     * The queue is unbounded, so the executor never grows beyond CORE_POOL_SIZE threads, and
     * ordering only matters once all 4 threads are busy.
     */
    PriorityBlockingQueue<Runnable> mTaskQueue = new PriorityBlockingQueue<Runnable>();
    private final AtomicInteger mNumber = new AtomicInteger();
    /**
     * A raw map, so keys can be Integer ids from sendFormData or UUID strings from sendData.
     */
    private HashMap mTaskList = new HashMap();

    private static final String TAG = "Online_ThreadPool";

    private ThreadPool() {
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                mTaskQueue, new PriorityThreadFactory("Gionee_Online", Thread.MIN_PRIORITY));
    }

    public static ThreadPool getInstance() {
        if (mPool == null) {
            mPool = new ThreadPool();
        }
        return mPool;
    }

    synchronized HashMap getTaskList() {
        return mTaskList;
    }

    int getTaskid() {
        // Ids start at 0 and rise by one per call, and stay unique across threads.
        return mNumber.getAndIncrement();
    }

    public Future submit(Job job) {
        Worker w = new Worker(job);
        // When all core threads are busy the Worker waits in mTaskQueue, ordered by
        // Worker.compareTo.
        mExecutor.execute(w);
        return w;
    }

    // A Worker has a Job. It can execute a Job and cancel a running Job.
    private class Worker implements Runnable, Future, Comparable<Worker> {
        private static final String TAG = "Online_Worker";

        private Job mJob;
        private Thread mExecThread = null;

        public Worker(Job job) {
            mJob = job;
        }

        // This is the interface of Future
        public synchronized void cancel() {
            // With no thread recorded, the worker is still queued and is removed so it never runs;
            // the job is cancelled too, so its listener hears of it.
            if (mExecThread == null) {
                mTaskQueue.remove(this);
                mJob.cancelTask();
                if (mExecThread != null) {
                    ((PriorityThreadFactory.CancelableThread) mExecThread).cancelThread();
                }
            } else {
                // The worker is running, so cancelling is up to the Job; for HttpTask that sets
                // the flag, disconnects and posts TASK_CANCELED.
                mJob.cancelTask();
            }
        }

		@Override
		public synchronized int getProcess() {
			return mJob.getProgress();
		}

        // This is the interface of Runnable
        public void run() {
            try {
                // Recorded so cancel can tell a running worker from a queued one.
                mExecThread = Thread.currentThread();
                mJob.runTask();
            } catch (Throwable ex) {
                // Catches every Throwable from the job, so the pool thread keeps serving the
                // queue.
                Log.w(TAG, "Exception in running a job", ex);
            } finally {
                if (mExecThread instanceof PriorityThreadFactory.CancelableThread) {
                    ((PriorityThreadFactory.CancelableThread) mExecThread).isThreadCancelled();
                }
                // Cleared so a later cancel on a finished worker takes the queue path, where
                // remove finds nothing.
                mExecThread = null;
            }
        }

        @Override
        public int compareTo(ThreadPool.Worker another) {
            return mJob.compareTo(another.mJob);
        }
    }

    /**
     * Work the pool runs: compareTo sets queue order, and cancelTask may be called from another
     * thread while runTask is executing.
     */
    public interface Job {
        public void runTask();

        public int getProgress();

        public void cancelTask();

        public int compareTo(Job other);
    }
}
