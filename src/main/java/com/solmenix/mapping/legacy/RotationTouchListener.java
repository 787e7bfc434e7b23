/*
 * Swallows touches on the map while a rotation runs.
 */
package com.solmenix.mapping.legacy;

import android.view.MotionEvent;
import android.view.View;

/**
 * Installed while the map rotates: it takes every touch, so the map is not panned or tapped
 * meanwhile.
 */
class RotationTouchListener implements View.OnTouchListener {
    final SirlMapView mapView;

    RotationTouchListener(final SirlMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the event, so no other handler sees it.
        return true;
    }
}
