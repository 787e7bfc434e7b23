/*
 * Reports whether a map load succeeded.
 */
package com.solmenix.mapping;

/**
 * Told whether a {@link SirlMap} could load the location it was given.
 */
public interface MapInitListener {
    void onReady();

    void onError();
}
