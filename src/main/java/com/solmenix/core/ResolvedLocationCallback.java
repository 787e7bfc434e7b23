/*
 * Receives the back end's answer for a resolved store and forwards it to the resolver's callback
 * field, which is read only when the answer arrives.
 */
package com.solmenix.core;

import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;

/**
 * Hands the store fetched for a resolved id to the resolver's callback: a store as
 * enteredLocation, a store the back end does not know as noNewLocation.
 */
public class ResolvedLocationCallback implements RemoteObjectCallback<MappedLocation> {
    private final MappedLocationResolver2 resolver;

    public ResolvedLocationCallback(MappedLocationResolver2 resolver) {
        this.resolver = resolver;
    }

    @Override
    public void onCallback(MappedLocation location) {
        // With no callback set, the answer is dropped.
        if (resolver.callback == null) {
            return;
        }
        // An invalid store counts as no store.
        if (location != null && location.isValid()) {
            resolver.callback.enteredLocation(location);
        } else {
            resolver.callback.noNewLocation();
        }
    }

    @Override
    public void onError(Throwable error) {
        // Errors are only logged; the resolver's callback hears nothing about this fetch.
        Log.e("ResolvedLocation", "Unable to fetch the resolved location: " + error.getMessage());
    }
}
