/*
 * Wraps a scanner in a small state machine so its lifecycle callbacks run only in a valid order. A
 * null scanner sets the state to NULL, which no method acts on.
 */
package com.jalvitia.shared;

import android.util.Log;

public class ScannerManager {
    static String TAG = "ScannerManager";
    ScannerInterface scanner;

    private enum State {
        NULL, UNSTARTED, RESUMED, PAUSED, STOPPED;
    }

    State state;

    public ScannerManager(ScannerInterface _scanner) {
        if (_scanner == null) {
            scanner = null;
            state = State.NULL;
            return;
        }
        scanner = _scanner;
        state = State.UNSTARTED;
    }

    public void onStart() {
        if (state == State.UNSTARTED) {
            Log.i(TAG, "onStart");
            scanner.onStart();
            // Moving to PAUSED before calling onResume gives that call the state it needs, so
            // starting also resumes; a second onStart does nothing.
            state = State.PAUSED;
            onResume();
        }
    }

    public void onResume() {
        if (state == State.PAUSED) {
            Log.i(TAG, "onResume");
            scanner.onResume();
            state = State.RESUMED;
        }
    }

    public void onPause() {
        if (state == State.RESUMED) {
            Log.i(TAG, "onPause");
            scanner.onPause();
            state = State.PAUSED;
        }
    }

    public void onStop() {
        // Pausing first means a resumed scanner is paused before it is stopped; STOPPED is final,
        // since no method leaves it.
        onPause();
        if (state == State.PAUSED) {
            Log.i(TAG, "onStop");
            scanner.onStop();
            state = State.STOPPED;
        }
    }

    public ScannerInterface get() {
        return scanner;
    }
}
