/*
 * Defines the three callbacks that report a route's progress: its start with the target items, its
 * completion, or its failure.
 */
package com.solmenix.mapping.routeutils;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Told when a route starts, when the user reaches its end, or when it cannot be shown.
 */
public interface RouteStatusListener {
    void onRouteStart(@NonNull List<? extends RoutedObject> items);

    void onRouteComplete();

    void onRouteFail(@NonNull RouteError error);
}
