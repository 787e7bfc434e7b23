/*
 * Provides one process-wide recorder that turns each kind of report (BLE scans, debug, error,
 * info, events, location, promotions, library output, ids, recovery) into a tab-separated entry
 * and hands it to a sink. Every report method checks the global enabled flag first and then its
 * own category flag. The category flags start true, and configure overwrites most of them from
 * central settings. Entries reach the sink only after setSink supplies one; before that they fall
 * back to an optional secondary logger and the write reports false.
 */
package com.solmenix.core.recording;

import com.solmenix.core.config.AsyncSettings;
import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.config.ConfigKey;
import com.solmenix.core.sensors.BleScanResult;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * This singleton holds the settings for execution log, and provide the interface
 * for your logging needs.
 * <p>
 * Call {@link #getInstance()} to get the ExecLogRecorder. Invoke the function you needs.
 * For example: {@link #reportLocation(String, String)} ,
 * {@link #reportInfoMessage(String msg)}
 * Logging as a whole can be switched on and off with {@link #setEnabled(boolean)}.
 * The filter controls are set through {@link #configure(AsyncSettings)}.
 */
public class ExecLogRecorder extends CentrallyConfigured {

    public static final String EXEC_LOG_FORMAT_VERSION = "3.6";

    /**
     * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
     * a recorder.
     */
    private static ExecLogRecorder instance = null;

    /**
     * Callback fired from setSink once a sink is supplied, provided the listener registered
     * through setListener is still reachable.
     */
    public interface RecorderListener {
        public void onRecorderReady();
    }

    /**
     * These flags are used for whether to bypass certain log
     */
    private boolean bleEnabled = true;
    private boolean bl2Enabled = true;
    /**
     * configure never reads trimmedBleMode; it starts off and changes only through
     * setTrimedBLEMode.
     */
    private boolean trimmedBleMode = false;
    private boolean pipsEnabled = true;
    private boolean infoEnabled = true;
    private boolean debugEnabled = true;
    private boolean notableEventEnabled = true;
    private boolean recoverEnabled = true;
    /**
     * externalEnabled and ueIdEnabled are also left out of configure, so they keep their initial
     * true value.
     */
    private boolean externalEnabled = true;
    private boolean errorEnabled = true;
    private boolean promotionEnabled = true;
    private boolean locationEnabled = true;
    private boolean ueIdEnabled = true;


    /**
     * Held weakly, so registering a listener does not keep it alive; a listener that has been
     * collected is simply not notified.
     */
    private WeakReference<RecorderListener> listenerRef;
    private RecordSink sink;
    private SecondaryLogger secondaryLogger = null;
    private boolean enabled = true;
    /**
     * Accumulates the timestamps of BLE results dropped in trimmed mode until the next written
     * result absorbs them.
     */
    private long pendingDuration = 0;

    private ExecLogRecorder() {
    }
    private class LogEntry {

        private long timestamp;
        private String tag;
        private String message;

        public LogEntry(long timestamp, String tag, String message) {
            this.timestamp = timestamp;
            this.tag = tag;
            this.message = message;
        }

        @Override
        public String toString() {
            // One line is the timestamp, the tag and the message separated by tabs.
            return String.format(Locale.US, "%d\t%s\t%s", timestamp, tag, message);
        }
    }

    /**
     * Returns true only when a sink took the entry. With no sink, the entry goes to the secondary
     * logger if one is set and the result is still false, so callers such as reportLocation see
     * false until setSink has run.
     */
    private boolean writeEntry(LogEntry entry) {
        if (sink != null) {
            sink.write(entry.toString());
            return true;
        } else {
            if(secondaryLogger != null) {
                secondaryLogger.log(entry.toString());
            }
        }
        return false;
    }

    public static ExecLogRecorder getInstance() {
        if (instance == null) {
            instance = new ExecLogRecorder();
        }
        return instance;
    }

    @Override
    protected void configure(AsyncSettings settings) {
        // Each key replaces its flag on every configure call, so a later settings update can
        // switch back on a category that was turned off earlier.
        bleEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_BLE);
        bl2Enabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_BL2);
        pipsEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_PIPS);
        infoEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_INFO);
        debugEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_DEBUG);
        notableEventEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_NOTABLE_EVENT);
        recoverEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_RECOVER);
        errorEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_ERROR);
        promotionEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_PROMOTION);
        locationEnabled = settings.getBooleanConfig(ConfigKey.EXECUTION_LOG_LOCATION);
    }


    /**
     * If logging for the result's type is on, then we need to check whether trimmed mode is on.
     * If trimmed mode is on, then we don't write entry if the rssi value is -85 or below;
     * its value is added to the next entry that is written.
     * @param result ble scan result.
     * @param timestamp time value of the entry.
     */
    public void reportBleScanResult( BleScanResult result, long timestamp) {

        // The order matters: the global switch, then the per-type filter, then trimmed-mode
        // handling. Because of this, results that are filtered out never change pendingDuration.
        if (!enabled) {
            return;
        }

        if (result.getType() == BleScanResult.TYPE_BLE && !bleEnabled)
            return;
        if (result.getType() == BleScanResult.TYPE_BL2 && !bl2Enabled)
            return;

        if (trimmedBleMode) {
            // Example in trimmed mode: results with timestamps 100 and 50 at rssi -90 and -85 are
            // dropped, and pendingDuration becomes 150. A following result at rssi -60 with
            // timestamp 20 is written with 170, and the counter resets to 0.
            if (result.getRssi() <= -85) {
                pendingDuration += timestamp;
                return;
            } else {
                timestamp += pendingDuration;
                pendingDuration = 0;
            }
        }
        // The entry's own timestamp is the wall-clock time of writing, separate from the scan
        // timestamp carried inside the message.
        long currentTimeMillis = System.currentTimeMillis();

        // Every type other than BL2 is written with the ble tag and layout, which has no label
        // column.
        if (result.getType() == BleScanResult.TYPE_BL2) {
            //It's BLE 2 beacon.
            String msg = String.format(Locale.US, "%d\t%d\t%d\t%d\t%s", result.getId(),
                    timestamp, result.getBl2Value(),
                    result.getRssi(), result.getBl2Label());
            writeEntry(new LogEntry(currentTimeMillis, "bl2", msg));
        } else {
            String msg = String.format(Locale.US, "%d\t%d\t%d\t%d", result.getId(),
                    timestamp, result.getBleValue(),
                    result.getRssi());
            writeEntry(new LogEntry(currentTimeMillis, "ble", msg));
        }


    }

    public void reportDebugMessage(String msg) {
        if (!enabled || !debugEnabled) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        LogEntry entry = new LogEntry(currentTimeMillis, "d", msg);
        writeEntry(entry);
    }

    public void reportErrorMessage(String msg) {
        if (!enabled || !errorEnabled) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        LogEntry entry = new LogEntry(currentTimeMillis, "e", msg);
        writeEntry(entry);
    }


    public void reportEvent(String eventCategory, String eventType, String eventMsg) {
        if (!enabled || !notableEventEnabled) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        String msg = String.format(Locale.US, "%s\t%s\t%s", eventCategory, eventType, eventMsg);
        writeEntry(new LogEntry(currentTimeMillis, "event", msg));
    }

    /**
     * Unlike the reports with fixed tags, the caller chooses the tag here and gets back whether a
     * sink accepted the entry.
     */
    public boolean reportExternal(String tag, String msg) {
        if (!enabled || !externalEnabled) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        return writeEntry(new LogEntry(currentTimeMillis, tag, msg));
    }

    public void reportInfoMessage(String msg) {
        if (!enabled || !infoEnabled) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        writeEntry(new LogEntry(currentTimeMillis, "i", msg));
    }

    public void reportLibraryOutput(double[] landMarkMag, double[] magRes, double LinearRes) {
        if (!enabled || !pipsEnabled) {
            return;
        }

        // Inputs shorter than these sizes are skipped without any entry, since the message reads
        // landMarkMag at 0 to 2 and magRes at 2 and 5.
        if (magRes.length >= 6 && landMarkMag.length >= 3) {

            long currentTimeMillis = System.currentTimeMillis();
            // %f writes six decimals, e.g. 1.5 becomes 1.500000.
            String output = String.format(Locale.US, "%f\t%f\t%f\t%f\t%f\t%f", landMarkMag[0], landMarkMag[1], landMarkMag[2], magRes[2], magRes[5], LinearRes);
            writeEntry(new LogEntry(currentTimeMillis, "pips", output));
        }

    }

    public boolean reportLocation(String provider, String locationString) {
        if (!enabled || !locationEnabled) {
            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();
        String msg = String.format(Locale.US, "%s\t%s", provider, locationString);
        return writeEntry(new LogEntry(currentTimeMillis, "location", msg));
    }

    public void reportPromotionEvent(String name, int promoid, String result) {
        if (!enabled || !promotionEnabled) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        String msg = String.format(Locale.US, "%s\t%d\t%s", name, promoid, result);
        writeEntry(new LogEntry(currentTimeMillis, "promo", msg));
    }

    public void reportPromotionEvent(String name, int promoid) {
        if (!enabled || !promotionEnabled) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        String msg = String.format(Locale.US, "%s\t%d", name, promoid);
        writeEntry(new LogEntry(currentTimeMillis, "promo", msg));
    }

    public boolean reportUEId(int ueid) {
        if (!enabled || !ueIdEnabled) {
            return false;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // %s on an int prints its decimal digits, e.g. 42 gives "42".
        String msg = String.format(Locale.US, "%s", ueid);
        return writeEntry(new LogEntry(currentTimeMillis, "ueid", msg));
    }

    public void reportUserSessionToken(String token) {
        if (!enabled || !notableEventEnabled) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // The token reaches the secondary logger only while the event category is enabled, and it
        // is then also logged as a CORE SESSION TOKEN_RECEIVE event.
        if(secondaryLogger != null) {
            secondaryLogger.setSessionToken(token);
        }

        String msg = String.format(Locale.US, "%s\t%s\t%s\t%s", "CORE", "SESSION", "TOKEN_RECEIVE", token);
        writeEntry(new LogEntry(currentTimeMillis,"event",msg));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSecondaryLogger(SecondaryLogger logger) {
        secondaryLogger = logger;
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed.
     */
    public void setTrimedBLEMode(Boolean trimedBLEMode){
        this.trimmedBleMode = trimedBLEMode;
    }

    /**
     * Has no effect without a secondary logger, and it ignores the enabled flag.
     */
    public void updateRecorderState(String state) {
        if(secondaryLogger != null) {
            secondaryLogger.updateState(state);
        }
    }

    void setListener(RecorderListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    void setSink(RecordSink sink) {
        this.sink = sink;
        // The listener is notified after the sink is stored, so reports made from onRecorderReady
        // already reach the sink; passing a null sink notifies it too.
        RecorderListener listener = listenerRef != null ? listenerRef.get() : null;
        if (listener != null) {
            listener.onRecorderReady();
        }
    }

    void reportRecover() {
        if (!enabled || !recoverEnabled) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // A recover entry carries an empty message, so only its timestamp and tag are written.
        writeEntry(new LogEntry(currentTimeMillis, "recover", ""));
    }

}
