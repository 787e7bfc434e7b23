package com.solmenix.mapping.legacy;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.qozix.tileview.TileView;
import com.qozix.tileview.geom.CoordinateTranslater;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.LocationClickCallback;
import com.solmenix.mapping.MapInitListener;
import com.solmenix.mapping.SirlMap;
import com.solmenix.mapping.legacy.models.loading.LocationLoader;
import com.solmenix.mapping.models.Floor;
import com.solmenix.mapping.ui.MapMarkerItem;

import java.util.ArrayList;
import java.util.List;

import kotlin.NotImplementedError;

/**
 * A Map class that wraps {@link SirlMapView} for legacy services
 *
 * This only wraps around one {@link SirlMapView}. Multiple floors are not supported.
 */
public class SirlLegacyMap extends SirlMap {
    private SirlMapView mSirlMapView;
    /**
     * -1 means no location is loaded, so the next initialize() call always loads unless a
     * location's normId is -1.
     */
    private int mLastMapMlId = -1;
    // The detector that the view's one gesture touch listener feeds, and the view it was added to.
    private GestureDetector mGestureDetector;
    private SirlMapView mGestureView;

    SirlLegacyMap(){
        super();
    }

    @Override
    public void initialize(@NonNull MappedLocation ml,
                           @NonNull MapInitListener mapInitListener) {
         // Always throws; only the overload that takes a SirlMapView can load a map.
         throw new NotImplementedError("Initialize without MapView is not implemented for SirlLegacyMap class");
    }

    /**
     * Loads the given location into the given MapView.
     *
     * TECHNICAL NOTES:
     * The {@link SirlMapView} is effectively a {@link TileView}.
     *
     * @param ml the MappedLocation of the location to be loaded
     * @param sirlMapView the new MapView to use.
     * @param mapInitListener notified when the map is ready or could not be loaded
     */
    @Override
    @Deprecated
    public void initialize(@NonNull MappedLocation ml,
                           SirlMapView sirlMapView,
                              @NonNull MapInitListener mapInitListener) {
        // An invalid location reports onError and leaves the last loaded id unchanged.
        if(!ml.isValid()) {
            mapInitListener.onError();
            return;
        }

        // don't attempt to reload the same location into the same view
        if (mLastMapMlId == ml.getNormId() && mSirlMapView == sirlMapView) {
            mapInitListener.onReady();
            return;
        } else {
            // The id is recorded before loading starts, so a repeat call reports ready without
            // waiting for this load. A failed load and clearLocation() force the next call to reload.
            mLastMapMlId = ml.getNormId();
        }

        if(mSirlMapView != sirlMapView )
            mSirlMapView = sirlMapView;

        if(!ml.isValid()) {
            mapInitListener.onError();
            return;
        }

        // The loader takes the view's context. Success or failure reaches mapInitListener through
        // LocationLoadListener.
        LocationLoader ll = new LocationLoader(mSirlMapView.getContext());
        ll.load(ml, new LocationLoadListener(mSirlMapView, new MapInitListener() {
            @Override
            public void onReady() {
                mapInitListener.onReady();
            }

            @Override
            public void onError() {
                clearLocation();
                mapInitListener.onError();
            }
        }));
    }

    public SirlMapView getMapView(){ return  mSirlMapView; }

    // clears the last loaded location so that it will be loaded again.
    public void clearLocation(){
        // Clears the last loaded id. The next initialize() call then loads even when the location
        // is the same.
        mLastMapMlId = -1;
    }

    @Override
    public void registerOnClickLocationCallback(LocationClickCallback locationClickCallback) {
        // Passes false, so clicks are reported without the automatic callout that
        // registerOnClickLocationCallbackWithMarker adds.
        mSirlMapView.enableTapListener(locationClickCallback, false);
    }

    // Automatically creates a callout box on the map if a marker exists at
    // the point that was clicked.
    @Override
    public void registerOnClickLocationCallbackWithMarker(LocationClickCallback locationClickCallback)
    {
        mSirlMapView.enableTapListener(locationClickCallback, true);
    }

    public void addSimpleOnGestureListener(final Context context,
                                           GestureDetector.SimpleOnGestureListener simpleOnGestureListener){
        // Does nothing when there is no view or no listener. Each view gets one touch listener;
        // a later call replaces the listener that it feeds.
        if(mSirlMapView!= null && simpleOnGestureListener != null) {
            mGestureDetector = new GestureDetector(context, simpleOnGestureListener);
            if (mGestureView != mSirlMapView) {
                mGestureView = mSirlMapView;
                mSirlMapView.addTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, final MotionEvent motionEv) {
                        // Reports whether the detector consumed the event.
                        return mGestureDetector.onTouchEvent(motionEv);
                    }
                });
            }
        }
    }

    @Override
    public void adjustZoomToFitPoints(List<Point> points) {
        // Only the first two points are used. With fewer than two, get() throws
        // IndexOutOfBoundsException.
        Point p1 = points.get(0);
        Point p2 = points.get(1);
        CoordinateTranslater coordinateTranslater = mSirlMapView.getCoordinateTranslater();
        int distX = Math.abs(coordinateTranslater.translateX(p1.getX()) - coordinateTranslater.translateX(p2.getX()));
        int distY = Math.abs(coordinateTranslater.translateY(p1.getY()) - coordinateTranslater.translateY(p2.getY()));
        int[] dim = mSirlMapView.getScreenSize();
        // Uses the shorter side so both points fit in either orientation. Example: a 1080x1920
        // view with points 540 px apart gives zf = 1080 / 540 = 2 and scale 1.
        float mapWidth = Math.min(dim[0], dim[1]);
        float zf = mapWidth/Math.max(distX,distY);
        // Halving the factor makes the points span half the short side, which leaves a margin.
        // Points that translate to the same pixel divide by zero, which gives an infinite scale.
        mSirlMapView.setScale(zf / 2f);
    }

    private PointF[] toFloatPointArray(Point[] points) {
        PointF[] pfs = new PointF[points.length];
        for(int i = 0; i != points.length; ++i)
            pfs[i] = new PointF((float)points[i].getX(), (float)points[i].getY());
        return pfs;
    }

    private List<PointF> toFloatPointList(List<Point> points) {
        List<PointF> output = new ArrayList<>();
        for(Point point: points)
            output.add(new PointF((float)point.getX(), (float)point.getY()));
        return output;
    }

    @Override
    public void renderPath(@NonNull List<Point> points) {
        List<PointF> pfs = new ArrayList<>();
        for(Point point : points)
            pfs.add(new PointF((float)point.getX(), (float)point.getY()));
        mSirlMapView.drawRoute(pfs, pfs.size() - 1);
    }

    @Override
    public void renderPath(@NonNull List<Point> points, int coloring) {
        List<PointF> pfs = new ArrayList<>();
        for(Point point : points)
            pfs.add(new PointF((float)point.getX(), (float)point.getY()));
        mSirlMapView.drawRoute(pfs, coloring);
    }

    /**
     * Does nothing when no view is attached, as does pause().
     */
    public void resume(){
        if(mSirlMapView != null)
            mSirlMapView.resume();
    }

    public void pause(){
        if(mSirlMapView != null)
            mSirlMapView.pause();
    }

    @Override
    public void centerOnCurrentLocation() {
        mSirlMapView.centerOnUser();
    }

    // clears the mapview
    void clearMapView()
    {
        // After this call, most methods here dereference mSirlMapView without a check and throw
        // NullPointerException.
        mSirlMapView = null;
    }

    @Override
    public void setCurrentLocation(@NonNull Point point) {
        // Location updates that arrive before a view is attached are dropped.
        if(mSirlMapView != null)
            mSirlMapView.updateUserPosition(point.getX(),point.getY());
    }

    @Override
    public void setMarker(@NonNull Point point) {
        // Default anchors: -0.5 centres the marker on x and -1.0 puts its bottom edge at y.
        mSirlMapView.showHighlightMarker(point.x, point.y, -0.5f, -1.0f);
    }

    public void setMarker(@NonNull Point point, float offsetX, float offsetY) {
        mSirlMapView.showHighlightMarker(
                point.x,
                point.y,
                offsetX, offsetY);
    }

    /**
     * Keep the returned view. clearOneOfManyMarkers needs it to remove this marker.
     */
    public ImageView setOneOfManyMarkers(PointF pf)
    {
        return mSirlMapView.addProductMarker(pf);
    }

    @Override
    public void setOneOfManyCustomMarkers(int markerId, int drawableId)
    {
        mSirlMapView.setProductMarkerImage(markerId, drawableId);
    }
    public void clearOneOfManyMarkers(ImageView marker)
    {
        mSirlMapView.removeProductMarker(marker);
    }

    @Override
    public void setCustomMarker(@NonNull Point point, int drawableId,
                                float offsetX, float offsetY) {
        // this will clear any of the other custom markers that are enabled.
        mSirlMapView.removeHighlightMarker();

        mSirlMapView.showHighlightMarkerWithImage(
                point.x,
                point.y,
                drawableId,
                offsetX, offsetY);
    }

    @Override
    public void setMarkers(@NonNull List<MapMarkerItem> markers) {
        // Replaces the current markers instead of adding to them.
        mSirlMapView.clearProductMarkers();
        mSirlMapView.addProductMarkers(markers);
    }

    @Override
    public void setCustomMarkers(@NonNull List<MapMarkerItem> markers) {
        // Behaves exactly like setMarkers.
        mSirlMapView.clearProductMarkers();
        mSirlMapView.addProductMarkers(markers);
    }

    @Override
    public void renderFilledShape(RectF shape, int coloring, boolean showText) {
        mSirlMapView.drawArea(shape, coloring, showText);
    }

    @Override
    public void clearFilledShapes() {
        mSirlMapView.clearArea();
    }

    @Override
    public void removeAdditionalUIComponents() {
        mSirlMapView.removeHighlightMarker();
        mSirlMapView.clearProductMarkers();
        mSirlMapView.clearRoute();
        if (mSirlMapView.rotationHandler != null) {
            // Drops every queued RotationWatcher repost, so an in-progress rotation stops
            // advancing.
            mSirlMapView.rotationHandler.removeCallbacksAndMessages(null);
        }
        mSirlMapView.clearArea();
        mSirlMapView.resetRotation();
    }

    @Override
    public void removeAll() {
        // The loaded location id is kept. A later initialize() for the same location reports ready
        // without reloading.
        removeAdditionalUIComponents();
    }

    @Override
    public boolean showFloor(Floor floor) {
        // Always throws. This map wraps a single view.
        throw new NotImplementedError("Legacy Map does not support multi-floor functionality");
    }

    @Override
    public void rotate(float degrees) {
        mSirlMapView.rotateTo(degrees);
    }
}
