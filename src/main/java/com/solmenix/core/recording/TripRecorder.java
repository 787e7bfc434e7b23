/*
 * Runs one trip at a time. enteredLocation ends any running trip, opens a new log file, writes its
 * header and START line, then hands the sink to ExecLogRecorder. leftLocation writes END, detaches
 * and closes the sink. Only after the lock is released does it let ExternalLogger flush into the
 * new log and notify listeners. initiatePartialLogUpload posts the current file to the back end on
 * a named background thread, and init must run before a trip or an upload so the context and
 * installation id are set.
 */
package com.solmenix.core.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;


import com.solmenix.core.Common;
import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.listeners.TripStateListener;
import com.solmenix.core.location.Location;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.BackendRequest;
import com.solmenix.core.utils.HandlerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records trips. A trip starts when a mapped location is entered and ends when it is left; while
 * it runs, the ExecLogRecorder writes into the trip's execution log file
 * (files/locora/trips/{trip id}.log), one tab-separated line per entry. The file starts with the
 * log format version, the installation id, the engine version and the trip's store.
 */
public class TripRecorder implements MappedLocationCallback {

    private static final String TAG = "TripRecorder";
    /**
     * Made lazily under the class lock by getInstance.
     */
    private static TripRecorder instance;

    /**
     * Application context set by init; the upload thread uses it for BackendRequest.
     */
    private Context context;
    private String installationUuid;
    private String engineVersion;
    /**
     * Copy-on-write, so listeners are notified outside the lock over a snapshot while others add
     * or remove.
     */
    private final List<TripStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Non-null exactly while a trip runs; tripLocation and sink are set and cleared with it.
     */
    private String tripId;
    private MappedLocation tripLocation;
    /**
     * Still points at the last trip's file after endTrip, which does not clear it.
     */
    private File logFile;
    private FileSink sink;

    private TripRecorder() {
    }

    public static synchronized TripRecorder getInstance() {
        if (instance == null) {
            instance = new TripRecorder();
        }
        return instance;
    }

    /**
     * The installation id is made once and kept in its own preferences file, so clearing the
     * SDK's cache does not change it.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = this.context.getSharedPreferences("com.solmenix.core.installation", Context.MODE_PRIVATE);
        installationUuid = prefs.getString("INSTALLATION_UUID", null);
        if (installationUuid == null) {
            installationUuid = UUID.randomUUID().toString();
            // apply() stores the new id in the background; this process already holds it in the
            // field.
            prefs.edit().putString("INSTALLATION_UUID", installationUuid).apply();
        }
    }

    public String getInstallationUuid() {
        return installationUuid;
    }

    public void addTripStateListener(TripStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTripStateListener(TripStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Written into the running trip's log at once, and at the start of every later trip.
     */
    public synchronized void setEngineVersion(String version) {
        engineVersion = version;
        // Between trips the sink is null, so the version is only stored for the next header.
        if (sink != null) {
            sink.write("engine\t" + version);
        }
    }

    /**
     * Called by the orchestrator for each location it hands on.
     */
    public void recordLocation(Location raw, Location current) {
        // Each call adds two location entries, labelled raw and current, through ExecLogRecorder.
        ExecLogRecorder.getInstance().reportLocation("raw", raw.toString());
        ExecLogRecorder.getInstance().reportLocation("current", current.toString());
    }

    @Override
    public void enteredLocation(MappedLocation location) {
        String id;
        synchronized (this) {
            // A new entry while a trip runs closes the old trip's log here. Listeners hear
            // onTripEnded only from leftLocation, so in this path they get only onTripStarted for
            // the new trip.
            if (tripId != null) {
                endTrip();
            }
            id = UUID.randomUUID().toString();
            File dir = new File(Common.getDataDir(), "trips");
            // A failure is only logged; FileSink then cannot open the file, and every write to it
            // is dropped.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "Unable to create " + dir);
            }
            tripId = id;
            tripLocation = location;
            // The name is a fresh random UUID, so the append-mode file starts out empty.
            logFile = new File(dir, id + ".log");
            sink = new FileSink(logFile);
            sink.write("version\t" + ExecLogRecorder.EXEC_LOG_FORMAT_VERSION);
            sink.write("installation\t" + installationUuid);
            sink.write("engine\t" + engineVersion);
            // START carries the trip id, the location's norm id and the wall-clock time in
            // milliseconds.
            sink.write(String.format(Locale.US, "trip\tSTART\t%s\t%d\t%d", id, location.getNormId(), System.currentTimeMillis()));
            // The sink is handed over after the header lines, so every ExecLogRecorder entry
            // follows them.
            ExecLogRecorder.getInstance().setSink(sink);
        }
        // Runs after the lock is released, so ExternalLogger's ids and held entries land in the
        // new sink and no listener code runs under TripRecorder's lock.
        ExternalLogger.getInstance().tripStarted();
        for (TripStateListener listener : listeners) {
            listener.onTripStarted(id, location);
        }
    }

    @Override
    public void leftLocation() {
        String id;
        MappedLocation location;
        synchronized (this) {
            // Leaving with no trip running does nothing and notifies no one.
            if (tripId == null) {
                return;
            }
            // Copied before endTrip clears the fields, so the listeners still receive the ended
            // trip's id and location.
            id = tripId;
            location = tripLocation;
            endTrip();
        }
        for (TripStateListener listener : listeners) {
            listener.onTripEnded(id, location);
        }
    }

    /**
     * Callers hold the lock and have checked that a trip runs, so the sink is non-null. END is
     * written first, then ExecLogRecorder is detached so it stops routing lines to the sink, and
     * only then is the file closed.
     */
    private void endTrip() {
        sink.write(String.format(Locale.US, "trip\tEND\t%s\t%d", tripId, System.currentTimeMillis()));
        ExecLogRecorder.getInstance().setSink(null);
        sink.close();
        sink = null;
        tripId = null;
        tripLocation = null;
    }

    /**
     * Sends the running trip's log so far to the back end (POST /logs/{trip id}/partial), on a
     * background thread. Without a running trip there is nothing to send.
     */
    public synchronized void initiatePartialLogUpload() {
        if (tripId == null) {
            Log.d(TAG, "No trip running; no log to upload.");
            return;
        }
        // Captured under the lock, so a later trip change does not change which file is sent. The
        // file is read later on the handler thread, so it holds whatever was flushed by then.
        final File file = logFile;
        final String path = "/logs/" + tripId + "/partial";
        // Handlers are shared by name, so uploads queued here run one after another on one thread.
        HandlerUtils.getThreadedHandler(TAG).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole log so far is read into memory and sent as one body.
                    byte[] body = Files.readAllBytes(file.toPath());
                    HttpURLConnection connection = BackendRequest.open(context, new URL(Common.serverBaseUrl + path));
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    // Reading the response code completes the request; any code is only logged,
                    // with no retry.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    Log.d(TAG, "Partial log upload answered " + code);
                } catch (IOException e) {
                    Log.e(TAG, "Partial log upload failed: " + e);
                }
            }
        });
    }

    /**
     * Appends each line to the trip's log file as it comes.
     */
    private static class FileSink implements RecordSink {
        /**
         * Null when opening failed or after close; write then returns without writing.
         */
        private Writer writer;

        FileSink(File file) {
            try {
                // Append mode, UTF-8.
                writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.e(TAG, "Unable to open " + file + ": " + e);
            }
        }

        @Override
        public synchronized void write(String line) {
            if (writer == null) {
                return;
            }
            try {
                writer.write(line);
                writer.write('\n');
                // Flushed per line, so a partial upload reads every line written so far.
                writer.flush();
            } catch (IOException e) {
                Log.e(TAG, "Unable to write the trip log: " + e);
            }
        }

        synchronized void close() {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to close the trip log: " + e);
            }
            writer = null;
        }
    }
}
