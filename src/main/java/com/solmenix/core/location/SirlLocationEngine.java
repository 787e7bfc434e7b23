/*
 * Base class for positioning engines. The orchestrator writes mContext, mPolling and the
 * package-private mListener, and calls initializeForMappedLocation before each startPolling.
 * Subclasses report positions through update.
 */
package com.solmenix.core.location;

import android.content.Context;

import com.solmenix.core.models.MappedLocation;

/**
 * Produces locations inside a mapped location. The orchestrator sets the context, initializes the
 * engine for the store entered, and sets mPolling while the engine runs; each location the engine
 * finds goes to update.
 */
public abstract class SirlLocationEngine {

    protected Context mContext;
    protected boolean mPolling = false;
    LocationUpdateListener mListener;

    public abstract void startPolling();

    public abstract void stopPolling();

    public abstract String getEngineVersion();

    public abstract void initializeForMappedLocation(MappedLocation mappedLocation);

    /**
     * Hands a new location on to the orchestrator.
     */
    protected void update(Location location) {
        // The listener is read once, so a listener cleared by applyConfig cannot become null
        // between the check and the call. With no listener set, the location is dropped.
        LocationUpdateListener listener = mListener;
        if (listener != null) {
            listener.onLocationUpdate(location);
        }
    }
}
