/*
 * Pairs a store id with its beacons. The no-argument form is the empty answer, with id -1 and no
 * beacons.
 */
package com.solmenix.core.models;

/**
 * The back end's answer for one MAC address: the store it belongs to and all beacons of that
 * store. A config with no beacons means the address belongs to no known store.
 */
public class MappedLocationConfig {
    private int locationId = -1;
    private Beacon[] beacons = new Beacon[0];

    public MappedLocationConfig() {
    }

    public MappedLocationConfig(int locationId, Beacon[] beacons) {
        this.locationId = locationId;
        this.beacons = beacons;
    }

    public Beacon[] getBeacons() {
        // A null array passed to the constructor reads as empty, so callers can loop over the
        // result without a null check.
        return beacons == null ? new Beacon[0] : beacons;
    }

    public int getLocationId() {
        return locationId;
    }
}
