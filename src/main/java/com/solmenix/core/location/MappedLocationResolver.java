/*
 * Base class for resolvers. Subclasses implement determineMappedLocation and read the context, the
 * current store and the single store id, which the orchestrator writes into these protected
 * fields. The polling flag only records startPolling and stopPolling calls.
 */
package com.solmenix.core.location;

import android.content.Context;

import com.solmenix.core.models.MappedLocation;

/**
 * Decides which mapped location (store) the device is in. While polling, the orchestrator asks
 * determineMappedLocation about once a second and acts on the answer given to the callback.
 */
public abstract class MappedLocationResolver {

    protected Context mContext;
    /**
     * The store the device is in, or null; the orchestrator keeps it current.
     */
    protected MappedLocation mCurrentMappedLocation;
    /**
     * The configured single store id, or -1 when none is set.
     */
    protected int mSingleStoreLocationId = -1;
    private boolean mPolling = false;

    public MappedLocationResolver(Context context) {
        mContext = context;
    }

    /**
     * The orchestrator posts the entered and left answers to the main thread, whichever thread
     * calls the callback.
     */
    public abstract void determineMappedLocation(MappedLocationResolveCallback callback);

    public boolean isPolling() {
        return mPolling;
    }

    public void startPolling() {
        mPolling = true;
    }

    public void stopPolling() {
        mPolling = false;
    }
}
