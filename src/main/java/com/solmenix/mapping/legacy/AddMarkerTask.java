/*
 * Holds a map view, an image and a map coordinate so that run() can add the image as a marker
 * whenever the task is executed.
 */
package com.solmenix.mapping.legacy;

import android.widget.ImageView;

class AddMarkerTask implements Runnable {
    final SirlMapView mapView;
    final ImageView imageView;
    final double x, y;

    AddMarkerTask(final SirlMapView mapView, final ImageView imageView,
                        final double x,
                        final double y) {
        this.mapView = mapView;
        this.imageView = imageView;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        // Every marker added by this task uses the same fixed offsets of -0.5 and -1.0.
        this.mapView.addMarker(this.imageView, this.x, this.y, -.5f, -1.0f);
    }
}
