/*
 * Notified once the fragment view exists.
 */
package com.solmenix.mapping;

/**
 * Told once the map fragment has its view, so calls that need the map can follow.
 */
public interface MapLoadCallback {
    void onMapLoaded();
}
