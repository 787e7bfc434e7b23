/*
 * Holds one beacon's MAC address string as given; nothing else about the beacon is kept.
 */
package com.solmenix.core.models;

/**
 * One beacon of a store, as listed in a MAC config.
 */
public class Beacon {
    private String macAddress;

    public Beacon(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
