/*
 * Applies up to two corrections in a fixed order: the forward prediction first, then the region
 * lock against the previous location handed on. The lock therefore bounds the predicted position.
 * Both corrections change only x and y; z, speed and confidence carry over through
 * Location.Builder's copy.
 */
package com.solmenix.core.location.filters;

import com.solmenix.core.location.Location;

/**
 * The corrections the orchestrator applies to each engine location before handing it on.
 * <ul>
 *     <li>Predict: the location is moved ahead along its reported speed by one update interval
 *     ({@link #PREDICTION_SECONDS}), so it shows where the user is by the time it is seen.</li>
 *     <li>Lock to region: the location stays locked to the region around the last location handed
 *     on; a jump farther than {@link #REGION_RADIUS} metres is cut to the region's edge in its
 *     direction, so a single noisy update cannot throw the position across the store.</li>
 * </ul>
 * Both are on unless the builder turns them off.
 */
public class LocationFilters {

    public static final double PREDICTION_SECONDS = 1.0;
    public static final double REGION_RADIUS = 2.0;

    private boolean lockToRegion = true;
    private boolean predict = true;

    private LocationFilters() {
    }

    /**
     * Applies the filters that are on to a new engine location. previous is the last location
     * handed on, or null for the first one.
     */
    public Location apply(Location location, Location previous) {
        Location result = location;
        // Example: (2, 3) with speed (0.5, -1) becomes (2.5, 2). A new Location is built, so the
        // engine's location is left unchanged.
        if (predict) {
            result = new Location.Builder(result)
                    .setX(result.getX() + result.getXSpd() * PREDICTION_SECONDS)
                    .setY(result.getY() + result.getYSpd() * PREDICTION_SECONDS)
                    .build();
        }
        // With no previous location, as for the first one after entering a store, there is nothing
        // to lock to and the predicted location is kept.
        if (lockToRegion && previous != null) {
            double dx = result.getX() - previous.getX();
            double dy = result.getY() - previous.getY();
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Only distances strictly above the radius are cut, so exactly 2 m passes, and
            // distance is never 0 in the division. Example: previous (0, 0) and result (3, 4) give
            // distance 5 and scale 0.4. The result is cut to (1.2, 1.6), 2 m away in the same
            // direction.
            if (distance > REGION_RADIUS) {
                double scale = REGION_RADIUS / distance;
                result = new Location.Builder(result)
                        .setX(previous.getX() + dx * scale)
                        .setY(previous.getY() + dy * scale)
                        .build();
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "lockToRegion=" + lockToRegion + ", predict=" + predict;
    }

    /**
     * Both filters default to on, as in LocationFilters itself, so an untouched builder gives the
     * orchestrator's default filters.
     */
    public static class Builder {
        private boolean lockToRegion = true;
        private boolean predict = true;

        public Builder shouldLockToRegion(boolean lock) {
            lockToRegion = lock;
            return this;
        }

        public Builder shouldPredict(boolean predict) {
            this.predict = predict;
            return this;
        }

        public LocationFilters build() {
            LocationFilters filters = new LocationFilters();
            filters.lockToRegion = lockToRegion;
            filters.predict = predict;
            return filters;
        }
    }
}
