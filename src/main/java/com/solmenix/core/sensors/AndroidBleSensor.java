/*
 * Starts an unfiltered low-latency BLE scan and turns each advertisement into a BleScanResult. It
 * logs that result with ExecLogRecorder and passes it to the current listener. The listener can be
 * swapped at any time, and stop ends the scan that start began.
 */
package com.solmenix.core.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.solmenix.core.internal.HexUtils;
import com.solmenix.core.recording.ExecLogRecorder;

/**
 * BLE sensor on Android's {@link BluetoothLeScanner}. Every advertisement heard becomes a
 * {@link BleScanResult} handed to the listener.
 *
 * The advertisement's manufacturer specific data, when it holds at least five bytes, is read as:
 * byte 0 the beacon type (2 is a BL2 beacon, anything else a plain BLE beacon), bytes 1-2 the id
 * (unsigned, big endian), bytes 3-4 the value (signed, big endian), and for BL2 beacons the
 * remaining bytes, as hex, the label. Without such data the result is a plain BLE beacon whose id
 * is the last two bytes of its MAC address and whose value is 0.
 */
public class AndroidBleSensor implements BleSensor {
    private static final String TAG = "AndroidBleSensor";

    private final Context mContext;
    /**
     * Read without a lock on the scan callback's thread; setListener(null) makes later results be
     * dropped.
     */
    private BleScanListener mListener;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Read once into a local, so a concurrent setListener(null) cannot null it between the
            // check and the call.
            BleScanListener listener = mListener;
            if (listener == null) {
                return;
            }
            BleScanResult scanResult = toBleScanResult(result);
            // Results are logged only while a listener is set; without one they are dropped before
            // this.
            ExecLogRecorder.getInstance().reportBleScanResult(scanResult, scanResult.getTimestampMillis());
            listener.onScanResult(scanResult);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "BLE scan failed with error " + errorCode);
        }
    };

    public AndroidBleSensor(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setListener(BleScanListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is null on devices without Bluetooth, and the scanner is null while
        // Bluetooth is off.
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Log.e(TAG, "No BLE scanner available; Bluetooth is off or missing.");
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // A null filter list reports every advertisement, and SCAN_MODE_LOW_LATENCY scans
        // continuously.
        mScanner.startScan(null, settings, mScanCallback);
    }

    /**
     * Stops the scan begun by start and forgets the scanner, so a second stop does nothing.
     */
    public void stop() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    static BleScanResult toBleScanResult(ScanResult result) {
        String mac = result.getDevice().getAddress();
        // Falls back to the current elapsedRealtime when the result carries no positive timestamp.
        long timestamp = result.getTimestampNanos() > 0
                ? result.getTimestampNanos() / 1000000L : SystemClock.elapsedRealtime();

        ScanRecord record = result.getScanRecord();
        SparseArray<byte[]> manufacturerData = record == null ? null : record.getManufacturerSpecificData();
        if (manufacturerData != null) {
            // The first manufacturer entry with at least five bytes decides the result; shorter
            // entries are skipped.
            for (int i = 0; i < manufacturerData.size(); i++) {
                byte[] data = manufacturerData.valueAt(i);
                if (data != null && data.length >= 5) {
                    int type = data[0] == BleScanResult.TYPE_BL2 ? BleScanResult.TYPE_BL2 : BleScanResult.TYPE_BLE;
                    // For example, bytes 02 01 2C FF 38 AB give type 2, id 0x012C = 300, value
                    // (short) 0xFF38 = -200 and a label made from byte 5 onward.
                    int id = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
                    int value = (short) (((data[3] & 0xff) << 8) | (data[4] & 0xff));
                    String label = type == BleScanResult.TYPE_BL2 ? HexUtils.toHex(data, 5, data.length) : null;
                    return new BleScanResult(mac, result.getRssi(), type, id, value, label, timestamp);
                }
            }
        }
        // For example, MAC AA:BB:CC:DD:EE:FF gives id 0xEEFF = 61183, with a value of 0 and no
        // label.
        String[] parts = mac.split(":");
        int id = Integer.parseInt(parts[parts.length - 2] + parts[parts.length - 1], 16);
        return new BleScanResult(mac, result.getRssi(), BleScanResult.TYPE_BLE, id, 0, null, timestamp);
    }
}
