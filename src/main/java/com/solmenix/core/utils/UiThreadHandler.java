/*
 * Wraps a Handler on the context's main looper.
 */
package com.solmenix.core.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Runs tasks on the main (UI) thread.
 */
public class UiThreadHandler {

    private final Handler handler;

    UiThreadHandler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public boolean post(Runnable task) {
        return handler.post(task);
    }

    /**
     * Package-private, so code outside com.solmenix.core.utils reaches delays only through
     * PeriodicUiThreadHandler.
     */
    boolean postDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(task, delayMillis);
    }
}
