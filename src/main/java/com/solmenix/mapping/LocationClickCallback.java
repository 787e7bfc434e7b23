/*
 * Receives tapped map coordinates.
 */
package com.solmenix.mapping;

/**
 * Told where the map was tapped: { x, y } in map coordinates.
 */
public interface LocationClickCallback {
    void onLocationClicked(double[] point);
}
