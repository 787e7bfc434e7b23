// Stand-in for the tiled map renderer's coordinate translater (com.qozix.tileview, not served
// here). Maps relative coordinates within the defined bounds to pixels of the base-size content
// and back. Without bounds, coordinates are pixels already.
package com.qozix.tileview.geom;

public class CoordinateTranslater {
    private double mLeft;
    private double mTop;
    private double mRight;
    private double mBottom;
    private int mWidth;
    private int mHeight;
    private boolean mHasBounds = false;

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setBounds(double left, double top, double right, double bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
        mHasBounds = true;
    }

    public int translateX(double x) {
        if (!mHasBounds) {
            return (int) x;
        }
        return (int) ((x - mLeft) / (mRight - mLeft) * mWidth);
    }

    public int translateY(double y) {
        if (!mHasBounds) {
            return (int) y;
        }
        return (int) ((y - mTop) / (mBottom - mTop) * mHeight);
    }

    public int translateAndScaleX(double x, float scale) {
        return (int) (translateX(x) * scale);
    }

    public int translateAndScaleY(double y, float scale) {
        return (int) (translateY(y) * scale);
    }

    // From a pixel of the content shown at the given scale back to a relative coordinate.
    public double translateAndScaleAbsoluteToRelativeX(float x, float scale) {
        double pixel = x / scale;
        if (!mHasBounds) {
            return pixel;
        }
        return mLeft + pixel / mWidth * (mRight - mLeft);
    }

    public double translateAndScaleAbsoluteToRelativeY(float y, float scale) {
        double pixel = y / scale;
        if (!mHasBounds) {
            return pixel;
        }
        return mTop + pixel / mHeight * (mBottom - mTop);
    }
}
