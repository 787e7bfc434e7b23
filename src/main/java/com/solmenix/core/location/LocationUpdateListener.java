/*
 * Called for each filtered and augmented location, on the engine's delivery thread.
 */
package com.solmenix.core.location;

/**
 * Receives each location the orchestrator hands on.
 */
public interface LocationUpdateListener {
    void onLocationUpdate(Location location);
}
