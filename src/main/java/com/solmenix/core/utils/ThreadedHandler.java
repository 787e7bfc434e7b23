/*
 * Wraps a started HandlerThread and a Handler on its looper.
 */
package com.solmenix.core.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs tasks one after another on its own background thread.
 */
public class ThreadedHandler {

    private final HandlerThread thread;
    private final Handler handler;

    ThreadedHandler(String name) {
        thread = new HandlerThread(name);
        // Started before getLooper, which returns a looper only for a started thread.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    boolean isAlive() {
        return thread.isAlive();
    }

    public boolean post(Runnable task) {
        return handler.post(task);
    }

    public boolean postDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(task, delayMillis);
    }
}
