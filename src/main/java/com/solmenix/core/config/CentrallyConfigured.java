/*
 * Keeps a process-wide registry of configurable components and pushes new settings to them. The
 * constructor registers each instance; updateSettings drops collected ones and then calls
 * configure on the rest. An instance created after an update gets no settings until the next one.
 */
package com.solmenix.core.config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A component whose settings come from the central feature parameters. Every instance is
 * registered when it is created, and updateSettings reconfigures all live instances.
 */
public abstract class CentrallyConfigured {

    /**
     * Weak references, so registration never keeps a component alive.
     */
    private static final List<WeakReference<CentrallyConfigured>> instances = new ArrayList<>();

    protected CentrallyConfigured() {
        synchronized (instances) {
            instances.add(new WeakReference<>(this));
        }
    }

    protected abstract void configure(AsyncSettings settings);

    public static void updateSettings(FeatureParameters parameters) {
        AsyncSettings settings = new AsyncSettings(parameters);
        List<CentrallyConfigured> live = new ArrayList<>();
        synchronized (instances) {
            Iterator<WeakReference<CentrallyConfigured>> it = instances.iterator();
            while (it.hasNext()) {
                CentrallyConfigured configured = it.next().get();
                if (configured == null) {
                    it.remove();
                } else {
                    live.add(configured);
                }
            }
        }
        // configure runs outside the lock on a snapshot, so it may create or update components
        // without blocking other threads on the list.
        for (CentrallyConfigured configured : live) {
            configured.configure(settings);
        }
    }
}
