// Stand-in for the tiled map renderer's zoom/pan layout (com.qozix.tileview, not served here).
// Written from what the map view calls: a ViewGroup whose content has a base size, is scaled
// within limits and panned by scrolling; every child is laid out over the whole scaled content.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashSet;
import java.util.Set;

public class ZoomPanLayout extends ViewGroup {

    public enum MinimumScaleMode { FILL, FIT, NONE }

    public interface ZoomPanListener {
        enum Origination { DRAG, PINCH }

        void onPanBegin(int x, int y, Origination origin);

        void onPanUpdate(int x, int y, Origination origin);

        void onPanEnd(int x, int y, Origination origin);

        void onZoomBegin(float scale, Origination origin);

        void onZoomUpdate(float scale, Origination origin);

        void onZoomEnd(float scale, Origination origin);
    }

    private int mBaseWidth;
    private int mBaseHeight;
    private float mScale = 1;
    private float mMinScale = 0;
    private float mMaxScale = 1;
    private MinimumScaleMode mMinimumScaleMode = MinimumScaleMode.FILL;
    private final Set<ZoomPanListener> mListeners = new LinkedHashSet<>();
    private float mLastTouchX;
    private float mLastTouchY;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
    }

    public void setSize(int width, int height) {
        mBaseWidth = width;
        mBaseHeight = height;
        requestLayout();
    }

    public int getScaledWidth() {
        return (int) (mBaseWidth * mScale);
    }

    public int getScaledHeight() {
        return (int) (mBaseHeight * mScale);
    }

    public float getScale() {
        return mScale;
    }

    // The content is laid out from the top left corner, so it has no offset.
    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        mMinimumScaleMode = mode;
        setScale(mScale);
    }

    public void setScaleLimits(float min, float max) {
        mMinScale = min;
        mMaxScale = max;
        setScale(mScale);
    }

    private float getEffectiveMinScale() {
        if (mMinimumScaleMode == MinimumScaleMode.NONE || mBaseWidth == 0 || mBaseHeight == 0
                || getWidth() == 0 || getHeight() == 0) {
            return mMinScale;
        }
        float wide = getWidth() / (float) mBaseWidth;
        float high = getHeight() / (float) mBaseHeight;
        float fitting = mMinimumScaleMode == MinimumScaleMode.FILL ? Math.max(wide, high) : Math.min(wide, high);
        return Math.max(mMinScale, fitting);
    }

    public void setScale(float scale) {
        scale = Math.max(getEffectiveMinScale(), Math.min(mMaxScale, scale));
        if (scale == mScale) {
            return;
        }
        for (ZoomPanListener listener : mListeners) {
            listener.onZoomBegin(mScale, null);
        }
        mScale = scale;
        onScaleChanged(scale);
        for (ZoomPanListener listener : mListeners) {
            listener.onZoomUpdate(scale, null);
            listener.onZoomEnd(scale, null);
        }
        requestLayout();
        scrollTo(getScrollX(), getScrollY());
    }

    // Subclasses pass a new scale on to their layers.
    protected void onScaleChanged(float scale) {
    }

    public void addZoomPanListener(ZoomPanListener listener) {
        mListeners.add(listener);
    }

    public void scrollToAndCenter(int x, int y) {
        scrollTo(x - getWidth() / 2, y - getHeight() / 2);
    }

    // Scrolling stays within the scaled content.
    @Override
    public void scrollTo(int x, int y) {
        x = Math.max(0, Math.min(x, getScaledWidth() - getWidth()));
        y = Math.max(0, Math.min(y, getScaledHeight() - getHeight()));
        super.scrollTo(x, y);
    }

    // A drag pans the content.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                for (ZoomPanListener listener : mListeners) {
                    listener.onPanBegin(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (mLastTouchX - event.getX()), (int) (mLastTouchY - event.getY()));
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                for (ZoomPanListener listener : mListeners) {
                    listener.onPanUpdate(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (ZoomPanListener listener : mListeners) {
                    listener.onPanEnd(getScrollX(), getScrollY(), ZoomPanListener.Origination.DRAG);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int scaledWidth = getScaledWidth();
        int scaledHeight = getScaledHeight();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(scaledWidth, widthMeasureSpec),
                resolveSize(scaledHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
