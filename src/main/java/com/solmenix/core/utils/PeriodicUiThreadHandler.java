/*
 * Repeats a task on the UI thread by reposting itself after each run.
 */
package com.solmenix.core.utils;

/**
 * Runs a task a given number of times on the UI thread, the given interval apart.
 */
public class PeriodicUiThreadHandler {

    private final UiThreadHandler uiHandler;

    PeriodicUiThreadHandler(UiThreadHandler uiHandler) {
        this.uiHandler = uiHandler;
    }

    /**
     * The first run is interval ms from now; a count of 0 or less runs nothing.
     */
    public void post(final Runnable task, final long interval, final int count) {
        if (count <= 0) {
            return;
        }
        uiHandler.postDelayed(new Runnable() {
            // Kept per post call, so each repetition counts its own runs. For example, interval
            // 1000 and count 3 run the task at about 1000, 2000 and 3000 ms, and then stop.
            private int runs = 0;

            @Override
            public void run() {
                task.run();
                runs++;
                if (runs < count) {
                    uiHandler.postDelayed(this, interval);
                }
            }
        }, interval);
    }
}
