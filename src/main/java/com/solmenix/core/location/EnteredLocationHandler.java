/*
 * Turns one BleMlResolver answer into an entered-store event. A valid store whose id differs from
 * the resolver's current store becomes current and is reported as entered. A null, invalid or
 * repeated store, or a blacklisted frame, is reported as no new location.
 */
package com.solmenix.core.location;

import com.solmenix.core.models.MappedLocation;

/**
 * Outcome of a frame checked while no store is current: a resolved store is entered and kept as
 * the resolver's current store; anything else is no new location.
 */
class EnteredLocationHandler implements BleMlResolver.ResolveCallback {
    private final BleMlResolver resolver;
    private final MappedLocationResolveCallback callback;

    EnteredLocationHandler(BleMlResolver resolver, MappedLocationResolveCallback callback) {
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    public void onResolved(MappedLocation mappedLocation) {
        // The same store can be answered more than once for one frame; it is entered once.
        MappedLocation current = resolver.mCurrentMappedLocation;
        // Example with store 12 current: an answer of 12 gives noNewLocation, and an answer of 15
        // enters 15. An id of 0 fails isValid and is never entered.
        if (mappedLocation == null || !mappedLocation.isValid()
                || (current != null && current.getNormId() == mappedLocation.getNormId())) {
            callback.noNewLocation();
            return;
        }
        // The store is made current before the callback runs, so a second answer for the same
        // frame already finds it current.
        resolver.mCurrentMappedLocation = mappedLocation;
        callback.enteredLocation(mappedLocation);
    }

    @Override
    public void onBlacklisted() {
        callback.noNewLocation();
    }
}
