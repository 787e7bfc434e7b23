/*
 * Polls the map view's rotation until it is within 3 degrees of the target. It then clears the
 * rotating flag and starts the next queued rotation, or resets the view if none is queued.
 * Otherwise it reposts itself on the view's rotation handler, every 10 ms with one rotation step,
 * or every 500 ms without a step while centering is pending.
 */
package com.solmenix.mapping.legacy;

import android.util.Log;

import java.util.Locale;

class RotationWatcher implements Runnable {
    final SirlMapView mapView;
    final float targetDegrees;

    RotationWatcher(final SirlMapView mapView,
                           final float targetDegrees) {
        this.mapView = mapView;
        this.targetDegrees = targetDegrees;
    }

    @Override
    public void run() {
        // The modulo keeps values within one turn: a rotation of 370 becomes 10.
        float current = this.mapView.getRotation() % 360;
        // A difference under 3 degrees counts as finished, so the loop can stop without an exact
        // match.
        if (Math.abs(current-this.targetDegrees) < 3) {
            Log.d("MapView", String.format(Locale.US ,"Done with rotation to %.1f", this.targetDegrees));
            mapView.rotating = false;

            if (mapView.pendingRotations.isEmpty()) {
                // reset the view back to default position
                mapView.resetRotation();
            } else {
                mapView.rotateTo(mapView.pendingRotations.remove());
            }
        } else {
            if (!this.mapView.centeringPending) {
                // The next poll is posted before the step is taken.
                this.mapView.rotationHandler.postDelayed(this, 10);
                SirlMapView.rotateStep(this.mapView, current);
            } else {
                this.mapView.rotationHandler.postDelayed(this, 500);
            }
        }
    }
}
