/*
 * Fragment that hosts one legacy map view and loads a map into it whenever the positioning manager
 * reports that a location was entered. The layout is inflated once and kept because the instance
 * is retained. A loadMap call made before the view exists is stored and runs from onCreateView.
 * Once a map is ready, the fragment registers for position updates, passes the map to the route
 * coordinator, applies the gesture listener again and notifies the external callback. Position
 * updates then move the user marker.
 */
package com.solmenix.mapping.legacy;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.MapFragment;
import com.solmenix.mapping.MapInitListener;
import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.MapReadyCallback;
import com.solmenix.mapping.R;
import com.solmenix.mapping.RouteCoordinator;
import com.solmenix.mapping.SirlMap;
import com.solmenix.mapping.routeutils.RouteEventListener;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.mapping.ui.MapMarkerItem;

import java.util.ArrayList;
import java.util.List;

public class SirlLegacyMapFragment extends MapFragment implements MappedLocationCallback, LocationUpdateListener {
    private static final String ERROR_INTERNAL = "ERROR_INTERNAL";
    private static final String ERROR_ACTIVITY_NOT_ATTACHED = "ERROR_ACTIVITY_NOT_ATTACHED";

    private SirlLegacyMap mMap;
    private SirlMapView mMapView;
    private View mRootView;

    private GestureDetector.SimpleOnGestureListener mGestureListener;
    private MapReadyCallback mExternalMapReadyCallback;
    private SirlPipsManager mPipsManager;
    private boolean mRegisteredToManager = false;
    private MapLoadCallback mLoadCallback;

    // Told how loading the map's tiles ended.
    public interface MapLoadListener extends MapLoadCallback {
        void onLoadFinished();
        void onLoadFailed();
    }

    // Constructor
    public SirlLegacyMapFragment() {
        // With no external callback, map errors are only logged.
        this(null);
    }

    public SirlLegacyMapFragment( MapReadyCallback mapReadyCallback){
        this.mExternalMapReadyCallback = mapReadyCallback;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives recreation, so mRootView and mMap persist, which is why
        // onCreateView reuses the view.
        setRetainInstance(true);
        // getActivity() is dereferenced here, so the fragment must be attached to an activity.
        mPipsManager = getPipsManager();
        // mMap is usually still null at this point; the coordinator gets the map later through
        // setMap in the ready callback from enteredLocation.
        mRouteCoordinator = new RouteCoordinator(mPipsManager, mMap);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once. Later calls detach the retained view from its old
        // parent, if it still has one.
        if (mRootView == null) {
            // attachToRoot is false because the framework attaches the view that this method
            // returns.
            mRootView =
                    inflater.inflate(R.layout.fragment_sirl_legacy_map, container,
                            false);
            mMapView = mRootView.findViewById(R.id.sirlmap);
        } else {
            // This fragment is being used again. So, let's detach this view from its parent so that it
            // can be attached to a new parent.
            if (mRootView.getParent() != null) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
        }

        // The flag prevents a second registration when the view is created again; onDestroyView
        // clears it.
        if (!mRegisteredToManager) {
            mPipsManager.registerMappedLocationCallback(this);
            mPipsManager.registerLocationListener(this);
            mRegisteredToManager = true;
        }

        // Set the functionality of the center location button.
        // Each fragment has access to the button and the SirlMap object
        FloatingActionButton ctrLocationButton =
                mRootView.findViewById(R.id.center_location);

        ctrLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap != null) {
                    mMap.centerOnCurrentLocation();
                }
            }
        });
        // mReady is set before the pending listener runs, so the loadMap call it repeats takes the
        // immediate path.
        mReady = true;

        if (mFragmentReadyListener != null) {
            // The listener is cleared after one use so a deferred load runs only once.
            mFragmentReadyListener.onReady();
            mFragmentReadyListener = null;
        }

        // checks if there was a Map load callback waiting.
        if (mLoadCallback != null ) {
            // A callback stored by onFragmentLoaded fires here once and is then dropped.
            mLoadCallback.onMapLoaded();
            mLoadCallback = null;
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listeners are removed and the flag is reset so that the next onCreateView registers
        // again.
        mPipsManager.deregisterLocationListener(this);
        mPipsManager.deregisterMappedLocationCallback(this);
        mRegisteredToManager = false;
        // The gesture listener is dropped with the view; a caller has to set it again after the
        // view is recreated.
        mGestureListener = null;
    }

    private void initializeMap(MappedLocation ml,
                               MapReadyCallback mapReadyCallback){

        // This is reached only from loadMap after mReady is set, and onCreateView sets mReady
        // after finding mMapView.
        mMap.initialize(ml, mMapView, new MapInitListener() {
            @Override
            public void onReady() {
                mapReadyCallback.onMapReady(mMap);
            }

            @Override
            public void onError() {
                mapReadyCallback.onMapError(ERROR_INTERNAL);
            }
        });
    }

    public void clearTileCache(){
        // The call does nothing while the fragment has no context.
        if( getContext() != null) {
            TileCache cache = new TileCache(getContext().getApplicationContext());
            cache.clear();
        }
    }

    protected SirlPipsManager getPipsManager(){
        return SirlPipsManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void clearRoute() {
        // The route is stopped before its listeners are removed, and the cancellation is then
        // recorded as an event.
        mRouteCoordinator.stopRoute();
        mRouteCoordinator.deregisterRouteListeners();
        ExecLogRecorder.getInstance().reportEvent("MAPPING","ROUTE","ROUTE_CANCELLED");
    }

    // implementing LocationUpdateListener for locationManager callbacks
    @Override public void onLocationUpdate(Location location) {
        // Updates that arrive before any map has been created are dropped.
        if( mMap != null){
            mMap.setCurrentLocation(new Point(location.getX(), location.getY()));
        }
    }

    public void leftLocation() {
    }

    // implementing MappedLocationCallback for locationManager callbacks
    @Override public void enteredLocation(MappedLocation location) {
        // Each entered location starts a new load; SirlLegacyMap reports ready at once if the same
        // location is already loaded in the same view.
        loadMap(location,
                new MapReadyCallback() {
                    @Override
                    public void onMapError(String errorMessage) {
                        Log.e("SirlLegacyMapFragment",
                                "Unable to get map: " + errorMessage);
                        if(mExternalMapReadyCallback != null){
                            mExternalMapReadyCallback.onMapError(errorMessage);
                        }
                    }

                    @Override
                    public void onMapReady(SirlMap map) {
                        //setup IPS location manager
                        mPipsManager.registerLocationListener(SirlLegacyMapFragment.this);
                        if(mRouteCoordinator != null) {
                            mRouteCoordinator.setMap(map);
                        }

                        // The gesture listener is applied again because a reload may have changed
                        // the map view.
                        setSimpleOnGestureListener(mGestureListener);

                        if (mExternalMapReadyCallback != null){
                            mExternalMapReadyCallback.onMapReady(map);
                        }
                    }
                });
    }

    @Override public void loadMap(MappedLocation ml,
                                  @NonNull MapReadyCallback callback)
    {
        // When the view exists, the load runs now. Otherwise it is deferred until onCreateView.
        if (mReady) {
            if(mMap==null){
                mMap = new SirlLegacyMap();
            }
            // A fragment that is not attached reports ERROR_ACTIVITY_NOT_ATTACHED instead of
            // loading.
            if(mAttached) {
                initializeMap(ml, callback);
                setSimpleOnGestureListener(mGestureListener);
            }else{
                callback.onMapError(ERROR_ACTIVITY_NOT_ATTACHED);
            }

        } else {
            // Only the latest deferred request is kept: a second call before onCreateView replaces
            // the first.
            mFragmentReadyListener = new FragmentReadyListener() {
                @Override
                public void onReady() {
                    mReady = true;
                    if(mMap==null){
                        mMap = new SirlLegacyMap();
                    }
                    if(mAttached) {
                        initializeMap(ml, callback);
                        setSimpleOnGestureListener(mGestureListener);
                    }else{
                        callback.onMapError(ERROR_ACTIVITY_NOT_ATTACHED);
                    }
                }
            };
        }
    }

    /**
     * A call with a non-null listener and an existing map makes it the one the view's gestures go to.
     */
    public void setSimpleOnGestureListener(GestureDetector.SimpleOnGestureListener
                                                   listener){
        // The listener is stored even while there is no map, so the next successful load applies
        // it. Passing null leaves the map's existing detector in place, because SirlLegacyMap
        // ignores a null listener.
        mGestureListener = listener;
        if(mMap != null) {
            mMap.addSimpleOnGestureListener(getContext(), mGestureListener);
        }
    }


    @Override
    public void onFragmentLoaded(MapLoadCallback cb) {
        // Until a map exists, only one callback is held, and onCreateView runs it; a later call
        // replaces it.
        if (mMap==null) {
            mLoadCallback = cb;
        } else {
            cb.onMapLoaded();
        }
    }

    // Shows the route using markers.
    @Override public void showRouteToItems(List<? extends RoutedObject> items,
                                           RouteStatusListener listener,
                                           RouteEventListener eventListener) {
        // The listeners are registered before the route is displayed, so they receive the events
        // it produces.
        mRouteCoordinator.registerRouteListeners(listener, eventListener);
        mRouteCoordinator.displayRoute(items);

        if(mMap!=null) {
            Log.d("SirlLegacyMapFragment",
                    "Route Request is disabled. Will only show markers.");
            List<MapMarkerItem> markers = new ArrayList<>();
            for (RoutedObject object : items) {
                // Each marker's text is the item's "info" metadata entry.
                String info = object.getMetaData().get("info");
                Point targetPoint = new Point(object.getX(), object.getY());
                markers.add(new MapMarkerItem(info, targetPoint));
            }
            // setMarkers clears the earlier product markers first, so only this route's items
            // remain shown.
            mMap.setMarkers(markers);
        }
    }
}
