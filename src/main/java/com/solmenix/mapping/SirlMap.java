/*
 * Abstract map API with no state of its own. A concrete map is first initialized with a location,
 * which reports through MapInitListener; callers then set positions, markers, paths and shapes in
 * map coordinates. RouteCoordinator relies only on setMarkers.
 */
package com.solmenix.mapping;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.models.Floor;
import com.solmenix.mapping.ui.MapMarkerItem;

import java.util.List;

/**
 * A store map: loads a location and shows the user, markers, paths and shapes on it. Positions are
 * map coordinates.
 */
public abstract class SirlMap {

    protected SirlMap() {
    }

    /**
     * The result arrives through the listener, as onReady or onError.
     */
    public abstract void initialize(@NonNull MappedLocation ml,
                                    @NonNull MapInitListener mapInitListener);

    /**
     * Variant that also takes a legacy SirlMapView.
     */
    @Deprecated
    public abstract void initialize(@NonNull MappedLocation ml,
                                    SirlMapView sirlMapView,
                                    @NonNull MapInitListener mapInitListener);

    public abstract void registerOnClickLocationCallback(LocationClickCallback locationClickCallback);

    public abstract void registerOnClickLocationCallbackWithMarker(LocationClickCallback locationClickCallback);

    public abstract void adjustZoomToFitPoints(List<Point> points);

    public abstract void renderPath(@NonNull List<Point> points);

    /**
     * Takes a colour value as well as the points.
     */
    public abstract void renderPath(@NonNull List<Point> points, int coloring);

    public abstract void centerOnCurrentLocation();

    public abstract void setCurrentLocation(@NonNull Point point);

    public abstract void setMarker(@NonNull Point point);

    public abstract void setOneOfManyCustomMarkers(int markerId, int drawableId);

    public abstract void setCustomMarker(@NonNull Point point, int drawableId,
                                         float offsetX, float offsetY);

    /**
     * RouteCoordinator passes an empty list here to clear a route's markers.
     */
    public abstract void setMarkers(@NonNull List<MapMarkerItem> markers);

    public abstract void setCustomMarkers(@NonNull List<MapMarkerItem> markers);

    public abstract void renderFilledShape(RectF shape, int coloring, boolean showText);

    public abstract void clearFilledShapes();

    public abstract void removeAdditionalUIComponents();

    public abstract void removeAll();

    /**
     * Returns whether the floor could be shown.
     */
    public abstract boolean showFloor(Floor floor);

    public abstract void rotate(float degrees);
}
