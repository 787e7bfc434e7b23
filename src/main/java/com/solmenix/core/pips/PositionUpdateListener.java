/*
 * Called outside the estimator's lock, on whichever thread pushed the scan.
 */
package com.solmenix.core.pips;

/**
 * Receives every position a {@link PipsWrapper} estimates.
 */
public interface PositionUpdateListener {
    void onUpdate(PositionUpdate update);
}
