/*
 * Bridges location loading and map loading. A loader's success hands the parameters to
 * SirlMapView.loadMap with this object as the map load listener. A failure at either stage becomes
 * a single onError on the init listener, while success ends in onReady.
 */
package com.solmenix.mapping.legacy;

import com.solmenix.mapping.MapInitListener;
import com.solmenix.mapping.legacy.models.SirlMapParams;

/**
 * Takes a location's map parameters into the view, which shows cached tiles or downloads them,
 * and tells the init listener how that ended.
 */
public class LocationLoadListener implements SirlLegacyMapFragment.MapLoadListener {
    private final SirlMapView mMapView;
    private final MapInitListener mInitListener;

    public LocationLoadListener(SirlMapView mapView, MapInitListener initListener) {
        mMapView = mapView;
        mInitListener = initListener;
    }

    public void onLocationLoaded(SirlMapParams mapParams) {
        // Passes this listener on, so the view's later result comes back to onLoadFinished or
        // onLoadFailed.
        SirlMapView.loadMap(mMapView, mapParams, this);
    }

    public void onLocationLoadFailed() {
        mInitListener.onError();
    }

    @Override
    public void onLoadFinished() {
        // Posted behind the view's own work, so the map's bounds are set when onReady runs.
        mMapView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mInitListener.onReady();
            }
        });
    }

    @Override
    public void onLoadFailed() {
        mInitListener.onError();
    }

    @Override
    public void onMapLoaded() {
        // Handled the same as a finished load, so onReady is still posted rather than called
        // directly.
        onLoadFinished();
    }
}
