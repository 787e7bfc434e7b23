/*
 * Classifies the device as slow or not from its processor count and maximum heap, measured once
 * per process and shared.
 */
package com.jalvitia.shared;

// How capable the device is, from what the platform reports: processor count and the memory the
// app may use.
public class DevicePerformance {
    /**
     * Below either of these the device counts as slow.
     */
    static final int MIN_PROCESSORS = 4;
    /**
     * 128 MiB, that is 134217728 bytes.
     */
    static final long MIN_HEAP_BYTES = 128L * 1024 * 1024;

    private static DevicePerformance instance = null;

    private final boolean isSlow;

    DevicePerformance(int processors, long maxHeapBytes) {
        // Example: 8 processors with 256 MiB are not slow; 8 processors with 96 MiB, or 2
        // processors with 512 MiB, are slow.
        this.isSlow = processors < MIN_PROCESSORS || maxHeapBytes < MIN_HEAP_BYTES;
    }

    /**
     * Measured once; the answer does not change while the app runs.
     */
    public static synchronized DevicePerformance getDevicePerformance() {
        if (instance == null) {
            Runtime runtime = Runtime.getRuntime();
            instance = new DevicePerformance(runtime.availableProcessors(), runtime.maxMemory());
        }
        return instance;
    }

    public boolean getIsSlow() {
        return isSlow;
    }
}
