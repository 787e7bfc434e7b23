/*
 * Pairs a label with a position and builds the marker's image view, whose accessibility
 * description carries the label.
 */
package com.solmenix.mapping.ui;

import android.content.Context;
import android.widget.ImageView;

import com.solmenix.ips.position.Point;
import com.solmenix.mapping.R;

/**
 * A labelled marker at a position in map coordinates. The label is shown in a callout when the
 * marker is tapped.
 */
public class MapMarkerItem {
    private final String mLabel;
    private final Point mPosition;

    public MapMarkerItem(String label, Point position) {
        mLabel = label;
        mPosition = position;
    }

    public Point getPosition() {
        return mPosition;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * number is the marker's 1-based place in its list; it becomes part of the view's description.
     */
    public ImageView createMarkerView(Context context, int number) {
        ImageView view = new ImageView(context);
        view.setImageResource(R.drawable.productmarker);
        // Number 2 with label "Milk" gives "2. Milk", so a screen reader announces both the
        // marker's place and its name.
        view.setContentDescription(number + ". " + mLabel);
        return view;
    }
}
