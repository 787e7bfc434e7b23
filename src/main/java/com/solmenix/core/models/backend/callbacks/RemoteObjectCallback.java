/*
 * The object counterpart of RemoteListCallback; result can be null where a client answers null.
 */
package com.solmenix.core.models.backend.callbacks;

/**
 * Answer of a back-end request for one object; called on the main thread.
 */
public interface RemoteObjectCallback<T> {
    void onCallback(T result);

    void onError(Throwable error);
}
