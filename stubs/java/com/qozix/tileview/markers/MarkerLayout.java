// Stand-in for the tiled map renderer's marker layer (com.qozix.tileview, not served here).
// Markers are child views placed at base-size pixel positions times the scale, shifted by their
// anchors (fractions of their own size, e.g. -0.5 centres a marker on its point).
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public float anchorX;
        public float anchorY;

        public LayoutParams(int width, int height, int x, int y, float anchorX, float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private float mScale = 1;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    // A view that already has a size in its layout params keeps it.
    public View addMarker(View view, int x, int y, float anchorX, float anchorY) {
        ViewGroup.LayoutParams old = view.getLayoutParams();
        int width = old == null ? LayoutParams.WRAP_CONTENT : old.width;
        int height = old == null ? LayoutParams.WRAP_CONTENT : old.height;
        addView(view, new LayoutParams(width, height, x, y, anchorX, anchorY));
        return view;
    }

    public void moveMarker(View view, int x, int y) {
        if (!(view.getLayoutParams() instanceof LayoutParams)) {
            return;
        }
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.x = x;
        params.y = y;
        requestLayout();
    }

    public void removeMarker(View view) {
        if (view != null && indexOfChild(view) > -1) {
            removeView(view);
        }
    }

    public void setScale(float scale) {
        mScale = scale;
        requestLayout();
    }

    public float getScale() {
        return mScale;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            child.measure(getChildMeasureSpec(unspecified, 0, params.width),
                    getChildMeasureSpec(unspecified, 0, params.height));
        }
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = (int) (params.x * mScale + params.anchorX * width);
            int top = (int) (params.y * mScale + params.anchorY * height);
            child.layout(left, top, left + width, top + height);
        }
    }
}
