/*
 * Base class the map fragments extend: it tracks attach state, and subclasses load maps and show
 * routes.
 */
package com.solmenix.mapping;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;

import java.util.List;

/**
 * A fragment that shows a store map. mReady turns true once its view exists; a loadMap() that
 * comes earlier waits in mFragmentReadyListener. mAttached is true while an activity holds it.
 */
public abstract class MapFragment extends Fragment {

    public interface FragmentReadyListener {
        void onReady();
    }

    /**
     * Set by subclasses; the fragment keeps no other route state.
     */
    protected RouteCoordinator mRouteCoordinator;
    protected boolean mReady = false;
    protected boolean mAttached = false;
    /**
     * Holds the deferred work until mReady turns true.
     */
    protected FragmentReadyListener mFragmentReadyListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    public abstract void clearRoute();

    /**
     * The callback gets onMapReady with the map, or onMapError with a message.
     */
    public abstract void loadMap(MappedLocation ml, @NonNull MapReadyCallback callback);

    public abstract void onFragmentLoaded(MapLoadCallback cb);

    public abstract void showRouteToItems(List<? extends RoutedObject> items,
                                          RouteStatusListener listener,
                                          RouteEventListener eventListener);

    // Shows the route with no event listener.
    public void showRouteToItems(List<? extends RoutedObject> items,
                                 RouteStatusListener listener) {
        showRouteToItems(items, listener, null);
    }
}
