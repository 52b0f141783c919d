/*
 * Runs tasks on worker threads created at minimum priority and lets callers hold back task starts:
 * pause sets a flag under pauseLock, and before each task every worker waits on the unpaused
 * condition until resume clears the flag and wakes all waiters. Tasks already running finish
 * normally; pausing only delays the start of later ones, which stay queued.
 */
package com.torletro.cesar.imaging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition unpaused = pauseLock.newCondition();
    private boolean paused;

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);

        /*
         * Set the low priority for worker threads.
         */
        setThreadFactory(new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * The while loop re-checks the flag after each wakeup. If the wait is interrupted, the
     * worker's interrupt flag is restored and the method returns, so that task runs even while
     * paused.
     */
    @Override
    protected final void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            while (paused) {
                unpaused.await();
            }
        } catch (InterruptedException ie) {
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }
}
