package com.solmenix.core.location;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solmenix.core.MappedLocationResolver2;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.BlacklistBackend;
import com.solmenix.core.models.internal.BlacklistDatabase;
import com.solmenix.core.models.internal.InternalDatabase;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.sensors.BleScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Resolves the mapped location from BLE scan results.
 *
 * Each frame is first checked against the local MAC blacklist. When known addresses are observed,
 * the backend is asked via {@link BlacklistBackend}; otherwise the scan results are passed to a
 * local {@link MappedLocationResolver2}.
 */

public class BleMlResolver extends MappedLocationResolver {

    /**
     * Tag differs in case from the class name; filter logs by this string.
     */
    private static final String TAG = "BleMLResolver";
    protected BleScanner scanner;
    private MappedLocationResolver2 localResolver;
    private BlacklistDatabase blacklistDb;
    private InternalDatabase internalDb;
    private BlacklistBackend blacklistBackend;
    private int emptyFrameCount = 0;
    AtomicBoolean backendQueryPending = new AtomicBoolean(false);


    public BleMlResolver(Context context) {
        super(context);
    }


    @Override
    public void determineMappedLocation(MappedLocationResolveCallback callback) {

        List<BleScanResult> scanResults = scanner.getScanResults();
        Log.d(TAG, "Processing " + scanResults.size() + " scan results...");

        //first, get our strongest rssi
        int highestRssi = -1000;
        for (BleScanResult result : scanResults) {
            // Null results are skipped here and in extractUniqueMacs.
            if (result == null) {
                continue;
            }
            int rssi = result.getRssi();
            if (rssi > highestRssi) {
                highestRssi = rssi;
            }
        }
        Log.d(TAG, String.format(Locale.US, "Highest Observed RSSI %d", highestRssi));

        /* Here we check our currently set ML (if any) and expect a specific RSSI range based on our
         *  found ML and current BLE data (based on whether we want to continue polling the ML or
         *  stop it).
         *  For now, -100 is our "stop" RSSI, -80 is our "start" RSSI.
         */
        String state = "PASS";
        if (mCurrentMappedLocation != null) {
            //we're checking whether we're going to stop polling our current ML based off our "stop" RSSI
            if (highestRssi <= -100) {
                 emptyFrameCount++;
                Log.d(TAG, String.format(Locale.US, "No SIRL Ble observed for %d frames. Highest detected RSSI during last frame=%d", emptyFrameCount, highestRssi));
                // Three frames in a row at or below -100 signal leaving. The count is reset so the
                // next streak needs three again.
                if (emptyFrameCount >= 3) {
                    emptyFrameCount = 0;
                    ExecLogRecorder.getInstance().reportInfoMessage("PeriodicScanner: Maximum frames without SIRL Ble detected.");
                    //stop polling this ML
                    state = "STOP_UPDATES";
                }
            }

            //we're still seeing BLE readings, so check whether we have left the current ML
            else {
                // Any frame above -100 breaks the streak.
                emptyFrameCount = 0;
                state = "CHECK_SHOULD_STOP_UPDATES";

            }

        }
        else {
            //we're simply not seeing enough BLE to warrant polling that location or checking
            //whether the device has entered a location
            if (highestRssi < -80) {
                emptyFrameCount = 0;

            }
            else {  //our highest RSSI is within the "resolve" range so we should check the observed BLE data
                emptyFrameCount = 0;
                state = "CHECK_SHOULD_START_UPDATES";
            }
        }

        int actionType = -1;
        switch(state) {
            case "PASS":
                break;
            case "CHECK_SHOULD_START_UPDATES":
                actionType = 2;
                break;
            case "CHECK_SHOULD_STOP_UPDATES":
                actionType = 1;
                break;
            case "STOP_UPDATES":
                actionType = 0;
                break;
            default: break;
        }

        switch(actionType) {
            case 0:
                //signal that we've left the current ml.
                callback.leftLocation();
                return;
            case 1:
                Log.d(TAG, "Checking if left location ... ");
                List<String> leaveChecksNeeded = extractUniqueMacs(scanResults);
                // Fewer than five distinct addresses is treated as too little data, and the frame
                // is skipped.
                if (leaveChecksNeeded.size() >= 5) {
                    resolveByBlacklist(scanResults, leaveChecksNeeded, new LeftLocationHandler(this, callback));
                }
                else {
                    Log.d(TAG, "Insufficient unique MAC address count. Skipping frame.");
                    callback.noNewLocation();
                }
                break;
            case 2:
                Log.d(TAG, "Checking if entered location ... ");
                List<String> enteredChecksNeeded = extractUniqueMacs(scanResults);
                if (enteredChecksNeeded.size() >= 5) {
                    resolveByBlacklist(scanResults, enteredChecksNeeded, new EnteredLocationHandler(this, callback));
                }
                else {
                    Log.d(TAG, "Insufficient unique MAC address count. Skipping frame.");
                    callback.noNewLocation();
                }
                break;
            default:
                Log.d(TAG, "No notable state change for current ML resolution frame.");
                callback.noNewLocation();
                break;
        }

    }

    @Override
    public boolean isPolling() {

        if (scanner == null) {
            return false;
        }

        return getScanner().isActive();
    }

    @Override
    public void startPolling() {
        super.startPolling();
        getScanner().startPolling();
    }

    @Override
    public void stopPolling() {
        super.stopPolling();
        if (scanner != null) {
            getScanner().stopPolling();
        }

    }

    /**
     * Retrieve a unique set of MAC addresses
     * @param scanResults
     * @return
     */
    private List<String> extractUniqueMacs(List<BleScanResult> scanResults) {
        List<String> uniqueAddresses = new ArrayList<>();
        for (BleScanResult result : scanResults) {
            if (result == null) {
                continue;
            }
            String macAddress = result.getMacAddress();
            // First-seen order is kept. Lookups scan the list, so cost grows with the square of
            // the frame size.
            if (!uniqueAddresses.contains(macAddress)) {
                uniqueAddresses.add(macAddress);
            }
        }

        return uniqueAddresses;
    }

    protected BleScanner getScanner() {
        if (scanner == null) {
            scanner = new BleScanner(mContext);
        }

        return scanner;
    }

    private boolean isBlacklisted(List<String> macAddresses) {
        if (blacklistDb == null) {
            blacklistDb = BlacklistDatabase.getInstance(mContext);
        }
        //an empty sample counts as blacklisted
        if (macAddresses == null || macAddresses.size() == 0) {
            return true;
        }
        SQLiteDatabase db = blacklistDb.getReadableDatabase();

        //drop blacklist rows older than seven days
        long cutoff = System.currentTimeMillis() - 604800000L;
        int deleted = db.delete("macBlacklist", String.format(Locale.US, "%s <= %d", "time_millis", cutoff), null);
        Log.d("BlacklistHelper", "Deleted " + deleted + " outdated MAC blacklist rows");

        // One placeholder per address, so three addresses give "(?,?,?)". The addresses are bound
        // as query arguments.
        StringBuilder placeholders = new StringBuilder("(");
        for (int i = 0; i < macAddresses.size(); i++) {
            placeholders.append("?");
            if (i < macAddresses.size() - 1) {
                placeholders.append(",");
            }
        }
        String inClause = placeholders.append(")").toString();
        // Rows are grouped by ml_id with the largest group first, so the first row is the location
        // matching the most rows.
        String query = String.format(Locale.US,
                "SELECT %s, COUNT(*) AS TOTAL_COUNT FROM %s WHERE %s IN %s GROUP BY %s ORDER BY TOTAL_COUNT DESC",
                "mac", "macBlacklist", "mac", inClause, "ml_id");
        try (Cursor cursor = db.rawQuery(query, macAddresses.toArray(new String[0]))) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(cursor.getColumnIndex("TOTAL_COUNT"));
            //blacklisted when the best matching location holds at least half of the sample
            return count * 2 >= macAddresses.size();
        }
    }

    private void resolveByBlacklist(List<BleScanResult> scanResults, List<String> uniqueMacs, ResolveCallback callback) {

        //enough of the observed addresses are blacklisted
        if (isBlacklisted(uniqueMacs)) {
            Log.d(TAG, "Observed sufficient blacklisted addresses.");
            callback.onBlacklisted();
            return;
        }

        else {
            // While a backend query is pending, the frame does nothing and calls no callback.
            if (!backendQueryPending.get()) {
                //matching addresses are resolved via the backend,
                //otherwise the scan results are resolved locally.

                if (internalDb == null) {
                    internalDb = InternalDatabase.getInstance(mContext);
                }
                int nBlackListedAddresses = internalDb.countMatches(uniqueMacs);
                // Any matching address sends the frame to the backend instead of the local
                // resolver.
                if (nBlackListedAddresses > 0) {

                    backendQueryPending.set(true);
                    if (blacklistBackend == null) {
                        if (internalDb == null) {
                            internalDb = InternalDatabase.getInstance(mContext);
                        }
                        blacklistBackend = new BlacklistBackend(mContext, internalDb);
                    }

                    //addresses in the sample matched, check via backend.
                    blacklistBackend.resolveBlacklist(nBlackListedAddresses, new BlacklistResolveHandler(this, callback));
                }
                else {

                    //resolve locally
                    if (localResolver == null) {
                        localResolver = new MappedLocationResolver2(mContext);
                    }

                    //pass a single store location on to the resolver
                    if (mSingleStoreLocationId > 0) {
                        localResolver.setMinReadings(mSingleStoreLocationId);
                    }

                    localResolver.setCallback(new DbResolveHandler(this, callback));
                    localResolver.onSensorsScanned(scanResults);
                }
            }
        }
    }


    /**
     * Handlers receive either a resolved location or a blacklist verdict.
     */
    interface ResolveCallback {
        void onResolved(MappedLocation mappedLocation);

        void onBlacklisted();
    }

}
