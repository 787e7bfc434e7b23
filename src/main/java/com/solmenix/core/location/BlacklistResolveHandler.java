/*
 * Handles the back end's reply for a frame the resolver sent to be checked. It clears the pending
 * flag, then reports a store, blacklists the frame, or on error reports no store.
 */
package com.solmenix.core.location;

import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.BlacklistDatabase;

/**
 * The back end's answer for a frame of known addresses. A store is passed on as resolved. When
 * the back end no longer knows the store, the frame's addresses are blacklisted. Either way the
 * resolver may query the back end again.
 */
class BlacklistResolveHandler implements RemoteObjectCallback<MappedLocation> {
    private final BleMlResolver resolver;
    private final BleMlResolver.ResolveCallback callback;

    BlacklistResolveHandler(BleMlResolver resolver, BleMlResolver.ResolveCallback callback) {
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    public void onCallback(MappedLocation mappedLocation) {
        // Cleared before any callback, so the callback may start the next query.
        resolver.backendQueryPending.set(false);
        if (mappedLocation != null && mappedLocation.isValid()) {
            callback.onResolved(mappedLocation);
            return;
        }
        // The blacklist rows hold the last frame's distinct addresses under the current store id,
        // which is -1 outside a store.
        BlacklistDatabase.getInstance(resolver.mContext)
                .addAddresses(DbResolveHandler.frameAddresses(resolver), DbResolveHandler.currentId(resolver));
        callback.onBlacklisted();
    }

    @Override
    public void onError(Throwable error) {
        resolver.backendQueryPending.set(false);
        Log.e("BlacklistResolve", "Back end check failed: " + error.getMessage());
        // A failed check blacklists nothing and reports no store.
        callback.onResolved(null);
    }
}
