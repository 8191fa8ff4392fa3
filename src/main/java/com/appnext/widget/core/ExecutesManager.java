/*
 * Posts runnables either to the main thread or to a single background HandlerThread. Worker
 * actions all run on one looper, so they never overlap each other. All four post methods ignore a
 * null action.
 */
package com.appnext.widget.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ExecutesManager {

    private static ExecutesManager mInstance;

    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mWorkerHandlerThread = new HandlerThread("ExecutesManagerWorkerThread");
    private Handler mWorkerHandler;

    /**
     * Each construction starts a new worker thread. getInstance reuses one instance, so repeated
     * calls through it share the same thread.
     */
    public ExecutesManager() {
        mWorkerHandlerThread.start();
        mWorkerHandler = new Handler(mWorkerHandlerThread.getLooper());
    }

    public static ExecutesManager getInstance() {
        if (mInstance == null) {
            synchronized (ExecutesManager.class) {
                if (mInstance == null) {
                    mInstance = new ExecutesManager();
                }
            }
        }
        return mInstance;
    }

    public void postWorkerAction(Runnable action) {
        if (action == null) {
            return;
        }

        mWorkerHandler.post(action);
    }

    public void postDelayWorkerAction(Runnable action, long delay) {
        if (action == null) {
            return;
        }

        mWorkerHandler.postDelayed(action, delay);
    }

    public void postUIAction(Runnable action) {
        if (action == null) {
            return;
        }

        mUiHandler.post(action);
    }

    public void postDelayUIAction(Runnable action, long delay) {
        if (action == null) {
            return;
        }

        mUiHandler.postDelayed(action, delay);
    }

    @Override
    protected void finalize() {
        // Quitting the looper stops the worker thread once the instance is collected, and any
        // pending worker messages are dropped.
        try {
            mWorkerHandler.removeCallbacks(null);
            mWorkerHandlerThread.quit();
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
