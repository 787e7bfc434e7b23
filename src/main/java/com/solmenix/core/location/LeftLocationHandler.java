/*
 * Turns one BleMlResolver answer into a left-store event. Only a valid store whose id differs from
 * the resolver's current one clears the current store and reports leftLocation. The other store
 * itself is not reported as entered here.
 */
package com.solmenix.core.location;

import com.solmenix.core.models.MappedLocation;

/**
 * Outcome of a frame checked while a store is current: a frame that resolves to another store
 * means the current one was left; anything else is no new location.
 */
class LeftLocationHandler implements BleMlResolver.ResolveCallback {
    private final BleMlResolver resolver;
    private final MappedLocationResolveCallback callback;

    LeftLocationHandler(BleMlResolver resolver, MappedLocationResolveCallback callback) {
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    public void onResolved(MappedLocation mappedLocation) {
        MappedLocation current = resolver.mCurrentMappedLocation;
        // Example with store 12 current: an answer of 15 means 12 was left. An answer of 12, null
        // or id 0 gives noNewLocation, as does any answer while no store is current.
        if (current != null && mappedLocation != null && mappedLocation.isValid()
                && mappedLocation.getNormId() != current.getNormId()) {
            resolver.mCurrentMappedLocation = null;
            callback.leftLocation();
            return;
        }
        callback.noNewLocation();
    }

    @Override
    public void onBlacklisted() {
        callback.noNewLocation();
    }
}
