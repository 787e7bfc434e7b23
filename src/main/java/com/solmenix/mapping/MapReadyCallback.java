/*
 * Receives the ready map or an error message.
 */
package com.solmenix.mapping;

/**
 * Told when a map fragment has its map ready, or why it could not load it.
 */
public interface MapReadyCallback {
    void onMapReady(SirlMap map);

    void onMapError(String errorMessage);
}
