/*
 * Callback for each scan result, called on the sensor's scan thread.
 */
package com.solmenix.core.sensors;

/**
 * Receives every advertisement a {@link BleSensor} hears.
 */
public interface BleScanListener {
    void onScanResult(BleScanResult result);
}
