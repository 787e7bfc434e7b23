/*
 * A position estimator driven by scans: results are pushed in one at a time, and reset drops what
 * has been gathered.
 */
package com.solmenix.core.pips;

import com.solmenix.core.sensors.BleScanResult;

/**
 * A positioning method fed with BLE scan results.
 */
public interface PipsWrapper {
    void pushScanResult(BleScanResult result);

    void reset();
}
