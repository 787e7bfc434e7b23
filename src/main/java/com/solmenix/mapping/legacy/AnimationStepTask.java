/*
 * Advances one frame of the user marker's animation on SirlMapView, reading the shared start point
 * and step counter from the view and doing nothing once the view holds a different task.
 */
package com.solmenix.mapping.legacy;

/**
 * One step of the user marker's move from its previous position: each run moves the marker and
 * its accuracy circle one slice further, so ten runs reach the new position.
 */
class AnimationStepTask implements Runnable {
    final SirlMapView mapView;
    final double xSlice;
    final double ySlice;

    AnimationStepTask(final SirlMapView mapView, final double xSlice, final double ySlice) {
        this.mapView = mapView;
        this.xSlice = xSlice;
        this.ySlice = ySlice;
    }

    @Override
    public void run() {
        // A task the view no longer holds must not move the marker, or an old animation would
        // fight the new one.
        if (mapView.animationTask != this) {
            return;
        }
        mapView.animationStep++;
        // The offset grows with the shared counter: with prevX 10 and xSlice 2, the third run
        // gives 10 + 2 × 3 = 16.
        double x = mapView.prevX + xSlice * mapView.animationStep;
        double y = mapView.prevY + ySlice * mapView.animationStep;
        mapView.moveMarker(mapView.accuracyCircle, x, y);
        mapView.moveMarker(mapView.userMarker, x, y);
    }
}
