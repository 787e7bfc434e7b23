/*
 * Works out which mapped location the device is at from BLE scan results, by a majority vote over
 * beacon MAC addresses. onSensorsScanned adds the MACs of results that have samples to a shared
 * set. Once the set holds five or more MACs, each further result triggers resolveLocation.
 * resolveLocation maps each MAC to a location id through macToLocationId or the ConfigCache, and
 * VoteCounter looks for a strict majority. A winner is stored, the set is cleared and the winner's
 * mapped location is fetched. Otherwise ConfigFetcher, guarded by fetchInProgress, asks
 * MacConfigClient for the configs of unknown MACs. Its callback then either retries resolution or
 * reports noNewLocation.
 */
package com.solmenix.core;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.models.Beacon;
import com.solmenix.core.models.MappedLocationConfig;
import com.solmenix.core.models.backend.MacConfigClient;
import com.solmenix.core.models.backend.MappedLocationClient;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.core.models.internal.ConfigCache;
import com.solmenix.core.sensors.BleScanResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class MappedLocationResolver2 {

    private ConfigCache cache;

    private MappedLocationClient mappedLocationClient;
    private MacConfigClient macConfigClient;


    MappedLocationResolveCallback callback;

    int minReadings;


    /**
     * Maps every beacon MAC of each cached config to that config's location id. It is filled
     * lazily during resolution and is not cleared by it, so sibling beacons that are seen later
     * skip the cache lookup.
     */
    protected Map<String,Integer> macToLocationId = new HashMap<>();

    // This set holds the most recently scanned MAC addresses. It is reset once a location has been determined
    protected Set<String> macAddresses = Collections.synchronizedSet(new HashSet<String>(5));




    /**
     * -1 means no location has been resolved yet.
     */
    int resolvedLocationId = -1;

    public MappedLocationResolver2(Context context)
    {
        cache = ConfigCache.getInstance(context);

        this.macConfigClient = new MacConfigClient(context,cache);
        this.mappedLocationClient = new MappedLocationClient(context, cache);
    }


    public void setCallback(MappedLocationResolveCallback callback) {
        this.callback = callback;
    }


    public void setMinReadings(int minReadings) {
        this.minReadings = minReadings;
    }



    /**
     * Ensures that only one MacConfigClient fetch runs at a time. It is set by ConfigFetcher and
     * reset in both fetch callbacks.
     */
    private AtomicBoolean fetchInProgress = new AtomicBoolean(false);

    public void onSensorsScanned(List<BleScanResult> scanReports) {

        for (BleScanResult result : scanReports)
        {
            // With no callback set, the remaining results in this batch are skipped entirely.
            if (this.callback == null)
            {
                break;
            }

            if (result != null && result.getSampleCount() >0){
                this.macAddresses.add(result.getMacAddress());

                // Attempt a resolution once at least 5 MAC addresses have been collected
                if (this.macAddresses.size() >= 5)
                {
                    this.resolveLocation();
                }

                // After a resolution, each later result that has samples triggers another fetch of
                // the resolved location.
                if (resolvedLocationId != -1) {
                    mappedLocationClient.fetchMappedLocation(resolvedLocationId, new ResolvedLocationCallback(this));
                }

            }
        }


    }

    private void resolveLocation() {

        // Resolution requests are ignored while a config fetch is in progress
        if (this.fetchInProgress.get())
            return;

        // Iterating over a synchronizedSet requires holding its own monitor. Locking it here stops
        // concurrent adds from onSensorsScanned while the loop runs.
        Set<String> readings = macAddresses;

        synchronized (readings) {
            Log.d("ML", "Attempting to determine location");
            VoteCounter counter = new VoteCounter();
            ConfigFetcher fetcher = new ConfigFetcher();

            for (String mac : readings) {
                if (this.macToLocationId.containsKey(mac)) {
                    counter.countVote(mac);
                } else {
                    // A MAC not yet mapped is looked up in the cache. All beacons of its config
                    // are registered, so other MACs of the same location count directly
                    // afterwards.
                    MappedLocationConfig config = cache.getConfig(mac);

                    for (Beacon beacon : config.getBeacons()) {
                        macToLocationId.put(beacon.getMacAddress(), config.getLocationId());
                    }



                    // A MAC whose config lists no beacons is queued for a remote fetch and casts
                    // no vote.
                    if (config.getBeacons().length > 0)
                        counter.countVote(mac);
                    else
                        fetcher.addMacAddress(mac);
                }
            }

            // For example, with 5 collected MACs where 3 map to location 12, 1 maps elsewhere and
            // 1 is unknown, the majority threshold is 2 and 3 > 2, so 12 wins. With a 2–2–1 split
            // no location wins, and the unknown MAC is fetched.
            int locationId = counter.pickWinner();

            // Only positive ids count as a winner, so the -1 from pickWinner and an id of 0 both
            // fall through to fetching.
            if (locationId > 0) {
                resolvedLocationId = locationId;

                // Clear the collected MAC addresses once a location has been determined, and request its config.
                macAddresses.clear();

                mappedLocationClient.fetchMappedLocation(resolvedLocationId, new ResolvedLocationCallback(this));
            } else {
                // Only the MACs queued in this pass are fetched, and nothing is sent if every MAC
                // was already known.
                fetcher.fetchConfigs();
            }
        }
    }

    class ConfigFetcher
    {
        private List<String> pendingMacs = new LinkedList<>();

        public boolean addMacAddress(String macAddress)
        {
            return this.pendingMacs.add(macAddress);
        }

        public void fetchConfigs()
        {
            boolean hasMacAddresses = this.pendingMacs.size() > 0;

            if (hasMacAddresses)
            {

                // When another fetch already holds the flag, this call does nothing and its
                // pending MACs are dropped until a later resolution queues them again.
                if (MappedLocationResolver2.this.fetchInProgress.compareAndSet(false,true)) {
                    MappedLocationResolver2.this.fetchInProgress.set(true);



                    MappedLocationResolver2.this.macConfigClient.fetchConfigs(this.pendingMacs,
                            new RemoteListCallback<MappedLocationConfig>() {
                                @Override
                                public void onCallback(List<MappedLocationConfig> list) {


                                    MappedLocationResolver2.this.fetchInProgress.set(false);

                                    // A non-empty result re-runs resolution over the same
                                    // collected MACs, which are still in the set because no winner
                                    // cleared it.
                                    if (!list.isEmpty()){
                                        // We successfully fetched config for at least one of the input MAC addresses.
                                        // Attempt to determine location in the usual way
                                        Log.d("MappedLocationListener", "Fetched non-empty configs from input MAC addresses . Attempting to determine location ... ");
                                        MappedLocationResolver2.this.resolveLocation();
                                    } else {
                                        Log.d("MappedLocationListener", "Fetched empty configs from input MAC addresses.");

                                        // None of the input MAC addresses were recognized and config not found.
                                        if (MappedLocationResolver2.this.callback != null) {
                                            MappedLocationResolver2.this.callback.noNewLocation();
                                        }
                                    }

                                }

                                @Override
                                public void onError(Throwable error) {
                                    // Errors only release the flag and log the message. The
                                    // callback is not told, and a retry happens only when a later
                                    // scan triggers resolution.
                                    MappedLocationResolver2.this.fetchInProgress.set(false);
                                    Log.e("MappedLocationListener", String.valueOf(error.getMessage()));
                                }
                            }
                    );
                }
            }
        }
    }

    class VoteCounter
    {
        Map<Integer, Integer> votes = new HashMap<>();


        /**
         * The threshold counts every collected MAC, including unknown ones. Each MAC votes at most
         * once, so at most one location can exceed half, and the map's iteration order does not
         * matter.
         */
        public int pickWinner(){
            int majority = macAddresses.size() / 2;

            for (Integer key : votes.keySet())
            {
                if (votes.get(key) > majority)
                    return key;
            }


            return -1;
        }

        /**
         * Adds one vote to the location id that macToLocationId holds for this MAC, starting at 1
         * for a location not seen in this count.
         */
        public void countVote(String mac) {

            Integer locationId =  macToLocationId.get(mac);
            if (votes.containsKey(locationId)){

                Integer votesForLocation = votes.get(locationId);
                votes.put(locationId, votesForLocation + 1);

            } else {
                votes.put(locationId,1);
            }
        }
    }
}
