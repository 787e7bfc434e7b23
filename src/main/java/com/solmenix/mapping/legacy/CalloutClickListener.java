/*
 * Handles a click on a marker by emptying the map view's callout layout and then adding one new
 * text callout with the stored text at the stored coordinate.
 */
package com.solmenix.mapping.legacy;

import android.view.View;

class CalloutClickListener implements View.OnClickListener {
    final SirlMapView mapView;
    final String text;
    final double x;
    final double y;

    CalloutClickListener(final SirlMapView mapView, final String text,
                               final double x,
                               final double y) {
        this.mapView = mapView;
        this.text = text;
        this.x = x;
        this.y = y;
    }

    @Override
    public void onClick(View view) {
        // Show the callout box upon clicking on marker.
        this.mapView.getCalloutLayout().removeAllViews();
        // Each click builds a new view from the map view's own context, so no callout view is
        // reused between clicks.
        CalloutTextView calloutTextView = new CalloutTextView(mapView.getContext(), this.text);
        // The vertical offset of 0.1 differs from the -1.0 that AddMarkerTask passes for markers.
        mapView.addCallout(calloutTextView, this.x, this.y, -.5f, .1f );
    }

}
