/*
 * Immutable value object: every field is final and set once in the constructor. AndroidBleSensor
 * builds it, ExecLogRecorder logs it, and listeners read it; the type says which value accessors
 * apply.
 */
package com.solmenix.core.sensors;

/**
 * One BLE advertisement as the SDK sees it: who sent it (MAC address), how strong it was heard
 * (RSSI in dBm) and what the advertisement carried.
 *
 * Type 1 is a plain BLE beacon with one value; type 2 is a BL2 beacon that also carries a label.
 */
public class BleScanResult {
    public static final int TYPE_BLE = 1;
    public static final int TYPE_BL2 = 2;

    private final String macAddress;
    private final int rssi;
    private final int type;
    private final int id;
    /**
     * From AndroidBleSensor, in -32768..32767 when parsed from manufacturer data and 0 otherwise.
     */
    private final int value;
    private final String label;
    private final long timestampMillis;

    public BleScanResult(String macAddress, int rssi, int type, int id, int value, String label, long timestampMillis) {
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.type = type;
        this.id = id;
        this.value = value;
        this.label = label;
        this.timestampMillis = timestampMillis;
    }

    /**
     * Each result is one received advertisement, so it always holds one sample.
     */
    public int getSampleCount() {
        return 1;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same field as getBl2Value; the two names only differ by the type they are meant
     * for.
     */
    public int getBleValue() {
        return value;
    }

    public int getBl2Value() {
        return value;
    }

    /**
     * Null for type 1 results built by AndroidBleSensor.
     */
    public String getBl2Label() {
        return label;
    }

    /**
     * Time the advertisement was received, in milliseconds of SystemClock.elapsedRealtime.
     */
    public long getTimestampMillis() {
        return timestampMillis;
    }
}
