/*
 * Starts producing BLE scan results.
 */
package com.solmenix.core.sensors;

/**
 * A source of BLE scan results.
 */
public interface BleSensor {
    void start();
}
