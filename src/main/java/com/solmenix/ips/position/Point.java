/*
 * Mutable 2D point with public fields and getters.
 */
package com.solmenix.ips.position;

import android.graphics.PointF;

/**
 * A position in a mapped location, in metres.
 */
public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Narrows both coordinates to float, so the result can lose precision.
     */
    public PointF asPointF() {
        return new PointF((float) x, (float) y);
    }
}
