// Stand-in for the tiled map renderer's main view (com.qozix.tileview, not served here), with
// what the map view calls. Layers, bottom to top: tiles, paths, markers, callouts. Positions given
// to it are relative coordinates within the bounds from defineBounds, translated to pixels of the
// base-size content.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.geom.CoordinateTranslater;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.CalloutLayout;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.paths.CompositePathView;
import com.qozix.tileview.tiles.TileCanvasViewGroup;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.List;

public class TileView extends ZoomPanLayout {
    private final CoordinateTranslater mCoordinateTranslater = new CoordinateTranslater();
    private final DetailLevelManager mDetailLevelManager = new DetailLevelManager();
    private final Paint mDefaultPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TileCanvasViewGroup mTileCanvasViewGroup;
    private CompositePathView mCompositePathView;
    private MarkerLayout mMarkerLayout;
    private CalloutLayout mCalloutLayout;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTileCanvasViewGroup = new TileCanvasViewGroup(context, mDetailLevelManager);
        mCompositePathView = new CompositePathView(context);
        mMarkerLayout = new MarkerLayout(context);
        mCalloutLayout = new CalloutLayout(context);
        addView(mTileCanvasViewGroup);
        addView(mCompositePathView);
        addView(mMarkerLayout);
        addView(mCalloutLayout);
        mDefaultPathPaint.setStyle(Paint.Style.STROKE);
        mDefaultPathPaint.setColor(Color.BLUE);
        mDefaultPathPaint.setStrokeWidth(10);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        mCoordinateTranslater.setSize(width, height);
        mTileCanvasViewGroup.setSize(width, height);
    }

    public void defineBounds(double left, double top, double right, double bottom) {
        mCoordinateTranslater.setBounds(left, top, right, bottom);
    }

    public CoordinateTranslater getCoordinateTranslater() {
        return mCoordinateTranslater;
    }

    public void addDetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        mDetailLevelManager.addDetailLevel(scale, data, tileWidth, tileHeight);
    }

    public DetailLevelManager getDetailLevelManager() {
        return mDetailLevelManager;
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        mTileCanvasViewGroup.setBitmapProvider(bitmapProvider);
    }

    public TileCanvasViewGroup getTileCanvasViewGroup() {
        return mTileCanvasViewGroup;
    }

    @Override
    protected void onScaleChanged(float scale) {
        mTileCanvasViewGroup.setScale(scale);
        mCompositePathView.setScale(scale);
        mMarkerLayout.setScale(scale);
        mCalloutLayout.setScale(scale);
    }

    public MarkerLayout getMarkerLayout() {
        return mMarkerLayout;
    }

    public CalloutLayout getCalloutLayout() {
        return mCalloutLayout;
    }

    public View addMarker(View view, double x, double y, float anchorX, float anchorY) {
        return mMarkerLayout.addMarker(view, mCoordinateTranslater.translateX(x),
                mCoordinateTranslater.translateY(y), anchorX, anchorY);
    }

    public void moveMarker(View view, double x, double y) {
        mMarkerLayout.moveMarker(view, mCoordinateTranslater.translateX(x), mCoordinateTranslater.translateY(y));
    }

    public void removeMarker(View view) {
        mMarkerLayout.removeMarker(view);
    }

    // Scrolls so the marker is in the middle of the view.
    public void moveToMarker(View view, boolean animate) {
        // The animate flag is ignored, so this always jumps; TileView slides to the marker when
        // animate is true.
        if (view.getLayoutParams() instanceof MarkerLayout.LayoutParams) {
            MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) view.getLayoutParams();
            scrollToAndCenter((int) (params.x * getScale()), (int) (params.y * getScale()));
        }
    }

    public View addCallout(View view, double x, double y, float anchorX, float anchorY) {
        return mCalloutLayout.addMarker(view, mCoordinateTranslater.translateX(x),
                mCoordinateTranslater.translateY(y), anchorX, anchorY);
    }

    // A copy of the default paint, which the caller may change.
    public Paint getDefaultPathPaint() {
        return new Paint(mDefaultPathPaint);
    }

    // Draws a line through the positions, each { x, y } in relative coordinates.
    public CompositePathView.DrawablePath drawPath(List<double[]> positions, Paint paint) {
        Path path = new Path();
        for (int i = 0; i < positions.size(); i++) {
            double[] position = positions.get(i);
            float x = mCoordinateTranslater.translateX(position[0]);
            float y = mCoordinateTranslater.translateY(position[1]);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        CompositePathView.DrawablePath drawablePath = new CompositePathView.DrawablePath();
        drawablePath.path = path;
        drawablePath.paint = paint != null ? paint : getDefaultPathPaint();
        return drawPath(drawablePath);
    }

    public CompositePathView.DrawablePath drawPath(CompositePathView.DrawablePath drawablePath) {
        mCompositePathView.addPath(drawablePath);
        return drawablePath;
    }

    public void removePath(CompositePathView.DrawablePath drawablePath) {
        mCompositePathView.removePath(drawablePath);
    }

    public void pause() {
        mTileCanvasViewGroup.setPaused(true);
    }

    public void resume() {
        mTileCanvasViewGroup.setPaused(false);
        mTileCanvasViewGroup.requestRender();
    }
}
