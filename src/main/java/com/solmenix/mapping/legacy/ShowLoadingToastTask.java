/*
 * Shows a short "please wait" toast and stores it in the view's toast field, replacing the
 * previous reference.
 */
package com.solmenix.mapping.legacy;

import android.widget.Toast;

class ShowLoadingToastTask implements Runnable {
    final SirlMapView mapView;

    ShowLoadingToastTask(final SirlMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void run() {
        this.mapView.toast = Toast.makeText(this.mapView.getContext(),"Please wait for map to load...", Toast.LENGTH_SHORT);
        this.mapView.toast.show();
    }
}
