/*
 * Describes a route target by its map coordinates and optional string metadata.
 */
package com.solmenix.mapping.routeutils;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Something a route leads to, at (x, y) in map coordinates. The metadata's "info" entry is the
 * marker's label.
 */
public interface RoutedObject {
    double getX();

    double getY();

    @Nullable
    Map<String, String> getMetaData();
}
