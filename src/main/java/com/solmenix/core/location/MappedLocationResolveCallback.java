/*
 * Lists the three answers a resolution can give: a store entered, nothing new, or the current
 * store left.
 */
package com.solmenix.core.location;

import com.solmenix.core.models.MappedLocation;

/**
 * The outcome of one resolution by a MappedLocationResolver.
 */
public interface MappedLocationResolveCallback {
    void enteredLocation(MappedLocation location);

    void noNewLocation();

    void leftLocation();
}
