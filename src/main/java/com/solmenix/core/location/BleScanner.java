/*
 * Buffers BLE results from the platform sensor into frames. onScanResult appends, getScanResults
 * swaps in an empty frame and returns the filled one, and getLastFrame returns that same list
 * again for the resolve handlers. The lock makes each swap atomic with the appends.
 */
package com.solmenix.core.location;

import android.content.Context;

import com.solmenix.core.sensors.AndroidBleSensor;
import com.solmenix.core.sensors.BleScanListener;
import com.solmenix.core.sensors.BleScanResult;

import java.util.LinkedList;

/**
 * Collects BLE scan results into frames for {@link BleMlResolver}. A frame is everything heard
 * since the previous {@link #getScanResults()} call.
 */
public class BleScanner implements BleScanListener {

    private final Context mContext;
    private AndroidBleSensor mSensor;
    private LinkedList<BleScanResult> mFrame = new LinkedList<>();
    private LinkedList<BleScanResult> mLastFrame = new LinkedList<>();

    public BleScanner(Context context) {
        mContext = context;
    }

    /**
     * Ends the current frame and returns its results; the next results start a new frame.
     */
    public synchronized LinkedList<BleScanResult> getScanResults() {
        // Swapping instead of copying means no result is lost or counted twice between frames;
        // getLastFrame shares the returned list.
        mLastFrame = mFrame;
        mFrame = new LinkedList<>();
        return mLastFrame;
    }

    /**
     * The frame the last {@link #getScanResults()} call returned, for the resolve handlers.
     */
    synchronized LinkedList<BleScanResult> getLastFrame() {
        return mLastFrame;
    }

    public boolean isActive() {
        return mSensor != null;
    }

    public void startPolling() {
        // Already polling: a second start creates no second sensor.
        if (mSensor != null) {
            return;
        }
        mSensor = new AndroidBleSensor(mContext);
        mSensor.setListener(this);
        mSensor.start();
    }

    public void stopPolling() {
        if (mSensor != null) {
            // The listener is detached before stopping, so late results are not added; the partial
            // frame is discarded but the last frame stays readable.
            mSensor.setListener(null);
            mSensor.stop();
            mSensor = null;
        }
        synchronized (this) {
            mFrame = new LinkedList<>();
        }
    }

    @Override
    public synchronized void onScanResult(BleScanResult result) {
        mFrame.add(result);
    }
}
