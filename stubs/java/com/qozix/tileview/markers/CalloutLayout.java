// Stand-in for the tiled map renderer's callout layer (com.qozix.tileview, not served here):
// a marker layer drawn above the markers.
package com.qozix.tileview.markers;

import android.content.Context;

public class CalloutLayout extends MarkerLayout {
    public CalloutLayout(Context context) {
        super(context);
    }
}
