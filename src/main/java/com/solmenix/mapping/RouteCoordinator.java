/*
 * Follows a route from PIPS location updates. displayRoute clears the old route, copies the items
 * and registers for updates; each update then checks the distance to the first item left.
 * stopRoute unregisters and clears the map markers. Status listeners hear start, fail and
 * complete.
 */
package com.solmenix.mapping;

import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.mapping.ui.MapMarkerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Follows a route to a list of items. The items are reached in order: a position within
 * REACH_DISTANCE metres of the next item counts it as reached, and reaching the last one completes
 * the route. The map, when it is set, shows the items still ahead as markers.
 */
public class RouteCoordinator implements LocationUpdateListener {
    /**
     * Inclusive: a distance of exactly 1.0 m counts as reached.
     */
    static final double REACH_DISTANCE = 1.0;

    private final SirlPipsManager mPipsManager;
    private SirlMap mMap;
    private RouteStatusListener mStatusListener;
    private RouteEventListener mEventListener;
    /**
     * The items not yet reached, in order; the first one is the next target.
     */
    private final List<RoutedObject> mItems = new ArrayList<>();
    /**
     * True only while this object is registered with a non-null mPipsManager, so stopRoute never
     * deregisters through a null manager.
     */
    private boolean mFollowing = false;
    /**
     * True between a successful displayRoute and stopRoute; it decides whether stopRoute clears
     * the map's markers.
     */
    private boolean mShown = false;

    public RouteCoordinator(SirlPipsManager pipsManager, SirlMap map) {
        mPipsManager = pipsManager;
        mMap = map;
    }

    /**
     * A route displayed before the map existed gets its markers now.
     */
    public void setMap(SirlMap map) {
        mMap = map;
        if (mMap != null && !mItems.isEmpty()) {
            mMap.setMarkers(toMarkers(mItems));
        }
    }

    public void registerRouteListeners(RouteStatusListener listener, RouteEventListener eventListener) {
        mStatusListener = listener;
        mEventListener = eventListener;
    }

    public void deregisterRouteListeners() {
        mStatusListener = null;
        mEventListener = null;
    }

    /**
     * Replaces any route being followed. An empty list fails the route.
     */
    public void displayRoute(List<? extends RoutedObject> items) {
        // Clearing first means even a failing call leaves no earlier route behind.
        stopRoute();
        if (items == null || items.isEmpty()) {
            if (mStatusListener != null) {
                mStatusListener.onRouteFail(new RouteError("No items to route to"));
            }
            return;
        }
        mItems.addAll(items);
        mShown = true;
        // Without a manager the items are kept but no updates arrive, so the route never advances.
        if (mPipsManager != null) {
            mPipsManager.registerLocationListener(this);
            mFollowing = true;
        }
        if (mStatusListener != null) {
            // The listener receives the caller's list, not the internal copy.
            mStatusListener.onRouteStart(items);
        }
    }

    /**
     * Stops following the route. Its markers are taken off the map; the listeners stay registered.
     */
    public void stopRoute() {
        if (mFollowing) {
            mPipsManager.deregisterLocationListener(this);
            mFollowing = false;
        }
        if (mShown && mMap != null) {
            mMap.setMarkers(new ArrayList<MapMarkerItem>());
        }
        mShown = false;
        mItems.clear();
    }

    @Override
    public void onLocationUpdate(Location location) {
        if (mItems.isEmpty()) {
            return;
        }
        RoutedObject next = mItems.get(0);
        // For example, a position (3, 4) and an item (3.6, 4.8) are hypot(0.6, 0.8) = 1.0 m apart,
        // which is not more than REACH_DISTANCE, so the item is reached.
        if (Math.hypot(location.getX() - next.getX(), location.getY() - next.getY()) > REACH_DISTANCE) {
            return;
        }
        mItems.remove(0);
        if (mItems.isEmpty()) {
            // The last item's marker stays on the map. The listener stays registered (with no
            // items it ignores updates) until stopRoute or the next route.
            if (mStatusListener != null) {
                mStatusListener.onRouteComplete();
            }
        }
    }

    /**
     * Each marker takes its label from the item's "info" metadata, which is null when the metadata
     * or the key is missing.
     */
    static List<MapMarkerItem> toMarkers(List<? extends RoutedObject> items) {
        List<MapMarkerItem> markers = new ArrayList<>();
        for (RoutedObject object : items) {
            Map<String, String> meta = object.getMetaData();
            String info = meta == null ? null : meta.get("info");
            markers.add(new MapMarkerItem(info, new Point(object.getX(), object.getY())));
        }
        return markers;
    }
}
