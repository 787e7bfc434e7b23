/*
 * Each list request in these clients calls exactly one of these two methods.
 */
package com.solmenix.core.models.backend.callbacks;

import java.util.List;

/**
 * Answer of a back-end request for a list; called on the main thread.
 */
public interface RemoteListCallback<T> {
    void onCallback(List<T> list);

    void onError(Throwable error);
}
