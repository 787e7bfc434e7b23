/*
 * Receives trip start and end events, each with the trip id and the store it belongs to.
 */
package com.solmenix.core.listeners;

import com.solmenix.core.models.MappedLocation;

/**
 * Told by the TripRecorder when a trip starts (the store is entered) and when it ends.
 */
public interface TripStateListener {
    void onTripStarted(String tripId, MappedLocation location);

    void onTripEnded(String tripId, MappedLocation location);
}
