/*
 * Augmenters chain in the order they were added, and each receives the previous one's result. The
 * last one's return value reaches the recorder and the listeners.
 */
package com.solmenix.core.location.filters;

import com.solmenix.core.location.Location;

/**
 * Sees each location after the filters and before the listeners, and returns the location to
 * hand on in its place (or the same one).
 */
public interface SirlLocationAugmenter {
    Location augment(Location location);
}
