/*
 * Store entry and exit events; leftLocation names no store, so a listener must track it itself.
 */
package com.solmenix.core;

import com.solmenix.core.models.MappedLocation;

/**
 * Told when the device enters a mapped location (a store) and when it leaves it.
 */
public interface MappedLocationCallback {
    void enteredLocation(MappedLocation location);

    void leftLocation();
}
