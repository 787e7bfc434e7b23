/*
 * Receives MappedLocationResolveCallback events for the resolver's last frame and turns them into
 * ResolveCallback calls, updating the known-address and blacklist stores along the way. Addresses
 * come from frameAddresses and the blacklist group from currentId. Both are static so that
 * BlacklistResolveHandler uses them too.
 */
package com.solmenix.core.location;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.internal.BlacklistDatabase;
import com.solmenix.core.models.internal.ConfigCache;
import com.solmenix.core.models.internal.InternalDatabase;
import com.solmenix.core.sensors.BleScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of {@link com.solmenix.core.MappedLocationResolver2} for a frame. A store it
 * resolves is passed on when the frame holds addresses of it, and those addresses are remembered
 * as known, so later frames of them are checked with the back end directly. When none of the addresses is
 * known to the back end, the frame's addresses without a config are blacklisted.
 */
class DbResolveHandler implements MappedLocationResolveCallback {
    private final BleMlResolver resolver;
    private final BleMlResolver.ResolveCallback callback;

    DbResolveHandler(BleMlResolver resolver, BleMlResolver.ResolveCallback callback) {
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    public void enteredLocation(MappedLocation mappedLocation) {
        ConfigCache cache = ConfigCache.getInstance(resolver.mContext);
        List<String> storeAddresses = new ArrayList<>();
        for (String mac : frameAddresses(resolver)) {
            // Example: a frame of A, B and C, where A and C are configured for store 7, resolved
            // as store 7, stores A and C as known for 7 and passes the store on.
            if (cache.getConfig(mac).getLocationId() == mappedLocation.getNormId()) {
                storeAddresses.add(mac);
            }
        }
        // The resolver answers its last resolved store again for later frames; a frame holding
        // none of that store's addresses resolves to nothing.
        if (storeAddresses.isEmpty()) {
            callback.onResolved(null);
            return;
        }
        InternalDatabase.getInstance(resolver.mContext).addKnownAddresses(storeAddresses, mappedLocation.getNormId());
        callback.onResolved(mappedLocation);
    }

    @Override
    public void noNewLocation() {
        ConfigCache cache = ConfigCache.getInstance(resolver.mContext);
        List<String> unknown = new ArrayList<>();
        for (String mac : frameAddresses(resolver)) {
            // Only addresses whose config lists no beacons are blacklisted; configured ones are
            // spared.
            if (cache.getConfig(mac).getBeacons().length == 0) {
                unknown.add(mac);
            }
        }
        BlacklistDatabase.getInstance(resolver.mContext).addAddresses(unknown, currentId(resolver));
        // Reported even when no address qualified and nothing was blacklisted.
        callback.onBlacklisted();
    }

    @Override
    public void leftLocation() {
        callback.onResolved(null);
    }

    /**
     * The distinct addresses of the resolver's last frame.
     */
    static List<String> frameAddresses(BleMlResolver resolver) {
        List<String> macs = new ArrayList<>();
        // Reads the frame the scanner last returned, the same list the scanner holds.
        for (BleScanResult result : resolver.getScanner().getLastFrame()) {
            // Null results are skipped and the order of first hearing is kept, so A, B, A gives A,
            // B; the contains check makes this quadratic in the frame size.
            if (result != null && !macs.contains(result.getMacAddress())) {
                macs.add(result.getMacAddress());
            }
        }
        return macs;
    }

    /**
     * The current store's id, or -1 outside any store; blacklist rows are grouped by it.
     */
    static int currentId(BleMlResolver resolver) {
        return resolver.mCurrentMappedLocation == null ? -1 : resolver.mCurrentMappedLocation.getNormId();
    }
}
