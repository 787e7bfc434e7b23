/*
 * Receives a TileDownloader's result on its worker thread and re-posts it to the view's UI
 * handler, where the map is displayed or the failure reported.
 */
package com.solmenix.mapping.legacy;

import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.legacy.models.SirlMapParams;

/**
 * Shows the map once its tiles are downloaded, on the view's UI thread, and tells the load
 * callback (a SirlLegacyMapFragment.MapLoadListener) how it ended.
 */
public class TileDownloadCallback {
    private final SirlMapView mMapView;
    private final int mMapId;
    private final SirlMapParams mMapParam;
    private final MapLoadCallback mCallback;

    public TileDownloadCallback(SirlMapView view, int mapId, SirlMapParams mapParam, MapLoadCallback callback) {
        mMapView = view;
        mMapId = mapId;
        mMapParam = mapParam;
        mCallback = callback;
    }

    void onDownloaded(final String[] scales) {
        // Display runs before onLoadFinished, so the listener is told only after displayMap has
        // returned, and both happen on the UI thread.
        mMapView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                SirlMapView.displayMap(mMapView, mMapId, scales, mMapParam);
                if (null != mCallback) {
                    ((SirlLegacyMapFragment.MapLoadListener) mCallback).onLoadFinished();
                }
            }
        });
    }

    void onFailed() {
        mMapView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // With a null callback the failure is not passed on to anyone.
                if (null != mCallback) {
                    ((SirlLegacyMapFragment.MapLoadListener) mCallback).onLoadFailed();
                }
            }
        });
    }
}
