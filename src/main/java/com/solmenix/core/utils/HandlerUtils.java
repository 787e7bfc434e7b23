/*
 * Hands out the SDK's handlers: one cached background handler per name, and fresh UI and periodic
 * handlers on every call.
 */
package com.solmenix.core.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the SDK's handlers. A threaded handler is made once per name, so callers asking for
 * the same name share its thread.
 */
public class HandlerUtils {

    /**
     * Guarded by the class lock of getThreadedHandler, its only reader and writer.
     */
    private static final Map<String, ThreadedHandler> threadedHandlers = new HashMap<>();

    private HandlerUtils() {
    }

    public static synchronized ThreadedHandler getThreadedHandler(String name) {
        ThreadedHandler handler = threadedHandlers.get(name);
        // A thread whose looper was quit is replaced.
        if (handler == null || !handler.isAlive()) {
            handler = new ThreadedHandler(name);
            threadedHandlers.put(name, handler);
        }
        return handler;
    }

    /**
     * Not cached; every returned handler posts to the same main looper.
     */
    public static UiThreadHandler getUiThreadHandler(Context context) {
        return new UiThreadHandler(context);
    }

    public static PeriodicUiThreadHandler getPeriodicUiThreadHandler(UiThreadHandler uiHandler) {
        return new PeriodicUiThreadHandler(uiHandler);
    }
}
