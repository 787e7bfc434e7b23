/*
 * Holds the settings that applyConfig reads straight from these package-private fields. A
 * resolver, engine or filters left null is replaced by a default in applyConfig.
 */
package com.solmenix.core.location;

import android.app.Notification;
import android.content.Context;

import com.solmenix.core.location.filters.LocationFilters;

/**
 * How the orchestrator finds locations: the resolver and engine to use (null for the defaults,
 * BleMlResolver and SirlPipsLocationEngine), the filters, the single store id, and whether trips
 * start and stop by themselves, with the service notification shown meanwhile.
 */
public class LocationProviderConfig {

    boolean autoTripStartStop = true;
    MappedLocationResolver resolver;
    SirlLocationEngine engine;
    LocationFilters filters;
    /**
     * -1 means no single store, matching the resolver's own default.
     */
    int singleStoreId = -1;
    Notification notification;

    private LocationProviderConfig() {
    }

    @Override
    public String toString() {
        // Builds a multi-line description in which the engine appears by its version and the
        // notification only as present or not.
        return "Auto trip start/stop: " + autoTripStartStop + "\n"
                + "Resolver: " + (resolver == null ? "default" : resolver.getClass().getName()) + "\n"
                + "Engine: " + (engine == null ? "default" : engine.getEngineVersion()) + "\n"
                + "Filters: " + (filters == null ? "default" : filters) + "\n"
                + "Single store id: " + singleStoreId + "\n"
                + "Service notification: " + (notification != null);
    }

    public static class Builder {
        /**
         * Each builder owns its own draft, and every setter returns the builder so calls chain.
         */
        private final LocationProviderConfig config = new LocationProviderConfig();

        public Builder(Context context) {
        }

        public Builder enableAutoTripStartStop(boolean enabled) {
            config.autoTripStartStop = enabled;
            return this;
        }

        public Builder useMappedLocationResolver(MappedLocationResolver resolver) {
            config.resolver = resolver;
            return this;
        }

        public Builder useLocationEngine(SirlLocationEngine engine) {
            config.engine = engine;
            return this;
        }

        public Builder useLocationFilters(LocationFilters filters) {
            config.filters = filters;
            return this;
        }

        public Builder setSingleStoreId(int id) {
            config.singleStoreId = id;
            return this;
        }

        /**
         * The notification is shown while polling only when auto trip start/stop is also on.
         * LocationConfigCache keeps its title, text and icon.
         */
        public Builder useServiceNotification(Notification notification) {
            config.notification = notification;
            return this;
        }

        public LocationProviderConfig build() {
            // Each build makes a fresh copy, so one builder can produce several configs and later
            // setter calls leave configs already built unchanged.
            LocationProviderConfig built = new LocationProviderConfig();
            built.autoTripStartStop = config.autoTripStartStop;
            built.resolver = config.resolver;
            built.engine = config.engine;
            built.filters = config.filters;
            built.singleStoreId = config.singleStoreId;
            built.notification = config.notification;
            return built;
        }
    }
}
