/*
 * Makes the pool's threads: each is a CancelableThread named after the factory with a running
 * number and given the factory's priority.
 */
package com.obtatec.online.communication;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {

    private final AtomicInteger mNumber = new AtomicInteger();
    private final String mName;
    private final int mPriority;

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new CancelableThread(r, mName + '-' + mNumber.getAndIncrement());
        t.setPriority(mPriority);
        return t;
    }

    /**
     * A pool thread whose current job can be cancelled; the mark is cleared when it is read, so
     * the thread can serve the next job.
     */
    public static class CancelableThread extends Thread {
        private volatile boolean mCancelled = false;

        CancelableThread(Runnable r, String name) {
            super(r, name);
        }

        public void cancelThread() {
            mCancelled = true;
            interrupt();
        }

        public boolean isThreadCancelled() {
            boolean cancelled = mCancelled;
            mCancelled = false;
            Thread.interrupted();
            return cancelled;
        }
    }
}
