/*
 * Displays a tiled map whose coordinates span a bounding box, and overlays a user marker with an
 * accuracy circle, a highlight marker, numbered product markers, a two-part route and filled
 * areas. Callers pass map coordinates, and flipY reflects each y within the box before it reaches
 * TileView. Most operations update fields on the calling thread and post the view changes to
 * uiHandler for the UI thread. Marker, position and route calls do nothing useful until showMap's
 * posted task has run setBounds, because boundsDefined and bounds gate them. While a route is
 * active, scrolling schedules an automatic recentre on the user. rotateTo picks the shorter turn
 * direction and a pivot and hands off to a RotationWatcher; rotateStep advances the view rotation
 * 3 degrees at a time and swaps in a rotation touch listener that restoreTouchListener or
 * resetRotation later replaces with the user's listener.
 */
package com.solmenix.mapping.legacy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.qozix.tileview.TileView;
import com.qozix.tileview.paths.CompositePathView;
import com.qozix.tileview.widgets.ZoomPanLayout;
import com.solmenix.core.Common;
import com.solmenix.core.utils.HandlerUtils;
import com.solmenix.core.utils.PeriodicUiThreadHandler;
import com.solmenix.core.utils.UiThreadHandler;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.LocationClickCallback;
import com.solmenix.mapping.MapLoadCallback;
import com.solmenix.mapping.R;
import com.solmenix.mapping.legacy.models.SirlMapParams;
import com.solmenix.mapping.legacy.tiles.TileBitmapProvider;
import com.solmenix.mapping.ui.MapMarkerItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class SirlMapView extends TileView {

    /**
     * Runs the RotationWatcher that rotateTo posts; as a separate Handler from scrollHandler,
     * scroll-triggered cancellations never remove it.
     */
    Handler rotationHandler = new Handler();
    /**
     * Single permit, so concurrent drawRoute calls fill passedPoints and remainingPoints one at a
     * time.
     */
    Semaphore drawLock = new Semaphore(1);

    /**
     * True from the start of the 3-second recentre wait until the recentre runs; while it is true,
     * rotateTo drops angles that arrive during a rotation instead of queueing them.
     */
    boolean centeringPending = false;

    /**
     * Screen pixel point the view rotates around, chosen in rotateTo and applied by rotateStep on
     * each step.
     */
    int pivotX;
    int pivotY;
    Toast toast;

    /**
     * Pixels per map unit along y, set in showMap; the accuracy circle's diameter is twice this
     * times the zoom scale, giving a radius of one map unit.
     */
    private float mapUnitScale = 0;

    /**
     * Most recent fill and outline built by drawArea; areaOutlinePath keeps its old value when a
     * later call passes outline false.
     */
    CompositePathView.DrawablePath areaPath;
    CompositePathView.DrawablePath areaOutlinePath;
    // Every area and outline drawn since the last clearArea, which removes them all.
    private final List<CompositePathView.DrawablePath> areaPaths = new ArrayList<>();

    UiThreadHandler uiHandler;
    private PeriodicUiThreadHandler periodicHandler;
    AccuracyCircle accuracyCircle;
    ImageView userMarker;
    private ImageView highlightMarker;
    private ImageView spareMarker;

    private List<PointF> markerPoints;
    private List<ImageView> markerViews;

    /**
     * Latest user position with y already flipped; both being zero means no position yet, which
     * makes rotateTo do nothing.
     */
    private double lastX;
    private double lastY;
    private long lastUpdateTime;

    /**
     * Map coordinate box: left and right hold x min and max, top and bottom hold y min and max
     * exactly as passed; flipY reads top and bottom.
     */
    private RectF bounds;
    int pixelWidth;
    int pixelHeight;

    /**
     * Whether the user marker and accuracy circle have been placed, which decides between adding
     * and moving them.
     */
    private boolean userMarkerAdded = false;
    private boolean highlightMarkerAdded = false;
    /**
     * Set by setBounds; marker and position calls return false or null until then.
     */
    private boolean boundsDefined = false;

    /**
     * Built once per active route in drawRoute and reused by every redraw until clearRoute.
     */
    private Paint routePaint;
    private CompositePathView.DrawablePath passedPath;
    private Paint remainingRoutePaint;
    private CompositePathView.DrawablePath remainingPath;

    private GestureDetector gestureDetector;
    private Handler scrollHandler = new Handler();
    /**
     * Blocks scroll-triggered recentring for 800 ms after a recentre.
     */
    private boolean recentlyCentered = false;

    /**
     * Listener to reinstall after rotation swapped in rotationTouchListener; addTouchListener sets
     * it to its dispatcher.
     */
    private View.OnTouchListener userTouchListener;
    View.OnTouchListener rotationTouchListener;
    private View.OnTouchListener dispatchTouchListener;
    private List<View.OnTouchListener> touchListeners;

    private TileBitmapProvider bitmapProvider;

    /**
     * Flipped route coordinates split by drawRoute and rebuilt on each call.
     */
    private List<double[]> passedPoints = new ArrayList<>();
    private List<double[]> remainingPoints = new ArrayList<>();

    /**
     * True from the first drawRoute until clearRoute; gates scroll-triggered recentring and paint
     * creation.
     */
    private boolean routeActive = false;
    private boolean bitmapProviderSet = false;

    /**
     * 1 steps the rotation down, 2 steps it up, 0 leaves rotateStep's angle unchanged.
     */
    int rotationDirection = 0;
    boolean rotating = false;
    /**
     * Angles requested while a rotation is running; rotateTo only adds to it.
     */
    ArrayDeque<Float> pendingRotations = new ArrayDeque<>();
    /**
     * Position before the latest update, the start point for smoothed movement.
     */
    double prevX;
    double prevY;

    private long prevUpdateTime;

    /**
     * Every constructor ends in initServices, so the bitmap provider and handlers exist before any
     * other method runs.
     */
    public SirlMapView(Context context) {
        super(context, null);
        initServices();
    }


    public SirlMapView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initServices();
    }


    public SirlMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initServices();
    }

    /**
     * Debounces scrolling into a delayed recentre: every scroll clears scrollHandler, so the map
     * recentres only after 200 ms plus 3000 ms with no further scroll. Example: a drag ending at
     * t=0 schedules the check at 200 ms and centerOnUser at 3200 ms; a scroll at 1000 ms restarts
     * the whole wait. Scrolls during a rotation schedule nothing.
     */
    @Override
    protected  void onScrollChanged(int l, int t, int oldl, int oldt) {
        if ( routeActive && !rotating ) {
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!recentlyCentered) {
                                centeringPending = true;
                                Log.d("SirlMapView", "Centering screen in 3000 ms ... ");
                                scrollHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollHandler.removeCallbacksAndMessages(null);
                                                Log.d("SirlMapView", "Centering screen ... ");
                                                centerOnUser();
                                                // For 800 ms after centering, further scrolls
                                                // (including the one centering caused) do not
                                                // schedule another recenter. The reset is posted
                                                // off scrollHandler, so a scroll cannot cancel it.
                                                recentlyCentered = true;
                                                centeringPending = false;
                                                SirlMapView.this.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                recentlyCentered = false;
                                                            }
                                                        }, 800L
                                                );

                                            }
                                        }, 3000L
                                );
                            }
                        }
                    }, 200L
            );
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Remembers the caller's listener so restoreTouchListener and resetRotation can reinstall it
     * after rotation replaced it.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        userTouchListener = onTouchListener;
        super.setOnTouchListener(onTouchListener);
    }


    /**
     * The periodic handler is built from uiHandler, and the bitmap provider is installed later by
     * showMap's first run.
     */
    private void initServices() {
        bitmapProvider = new TileBitmapProvider(getContext());
        uiHandler = HandlerUtils.getUiThreadHandler(getContext());
        periodicHandler = HandlerUtils.getPeriodicUiThreadHandler( uiHandler );

    }


    /**
     * Undoes rotateStep's listener swap without changing the rotation angle.
     */
    public void restoreTouchListener( )
    {
        super.setOnTouchListener(userTouchListener);
    }

    /**
     * Requires the view's context to be an Activity, as the cast throws ClassCastException
     * otherwise; returns width then height of the default display in pixels.
     */
    int[] getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Snaps rotation to 0 at once, with no stepping, and reinstalls the user listener.
     */
    public void resetRotation()
    {
        setRotation(0);
        super.setOnTouchListener(userTouchListener);
    }

    /**
     * Fields are cleared on the calling thread at once, while the path views are removed later on
     * the UI thread; because routeActive becomes false, the next drawRoute rebuilds the paints.
     */
    void clearRoute()
    {
        routeActive = false;
        passedPoints.clear();
        remainingPoints.clear();
        uiHandler.post( new Runnable() {
            @Override
            public void run() {
                removePath( passedPath );
                removePath(remainingPath);
            }
        });
    }

    /**
     * Removal and list clear both run on the UI thread, the same thread drawArea adds to areaPaths
     * on.
     */
    void clearArea() {
        uiHandler.post( new Runnable() {
            @Override
            public void run() {
                for ( CompositePathView.DrawablePath path : areaPaths ) {
                    removePath( path );
                }
                areaPaths.clear();
            }
        });
    }

    /**
     * Shows the map from the given scales without the cache check and download that loadMap
     * performs.
     */
    static void displayMap(SirlMapView view, int mapId, String[] scales, SirlMapParams mapParam) {
        view.showMap(mapId, scales, mapParam);
    }


    /**
     * Only the first call has effect: the detector, with its callback and showMarker, is created
     * once and later calls are ignored.
     */
    void enableTapListener( final LocationClickCallback callback, final boolean showMarker ) {

        if ( null == gestureDetector ) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    float scale = getScale();
                    float offsetX = getOffsetX();
                    float offsetY = getOffsetY();

                    // Adds scroll to the touch point to get the position on the scaled map, then
                    // measures y from the scaled map's bottom edge and adds the layout offsets
                    // before converting to map coordinates.
                    float x = getScrollX() + e.getX();
                    float realScaledHeight = getScaledHeight();
                    float y = getScrollY() + e.getY();
                    x += offsetX;
                    y = realScaledHeight - y;
                    y += offsetY;

                    double pointX = getCoordinateTranslater().translateAndScaleAbsoluteToRelativeX(x, scale);
                    double pointY = getCoordinateTranslater().translateAndScaleAbsoluteToRelativeY(y, scale);

                    double[] tappedPoint = new double[] { pointX, pointY };

                    Log.d("SIRL_DBG", String.format(Locale.US, "Touched: x: %.2f, y: %.2f", pointX, pointY) );
                    // Anchors -0.5 and -1 put the marker's bottom centre on the tapped point.
                    if ( showMarker ) {
                        showHighlightMarker(tappedPoint[0], tappedPoint[1], -.5f, -1.0f);
                    }
                    callback.onLocationClicked(tappedPoint);
                    // Returns false so the tap is not consumed.
                    return false;
                }
            });

            addTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }


    /**
     * The flag is cleared at once, before the posted removal runs, so the next showHighlightMarker
     * adds the marker anew instead of moving it.
     */
    public void removeHighlightMarker() {

        if ( null != highlightMarker && highlightMarkerAdded ) {
            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    removeMarker( highlightMarker );
                }
            });
            highlightMarkerAdded = false;
        }
    }

    /**
     * Returns false when no product markers were added since the last clear. Each posted removal
     * captures its own view, so clearing the lists here does not affect them; the lists become
     * null so the next add starts fresh ones.
     */
    boolean clearProductMarkers() {
        if (null != markerPoints && null != markerViews) {

            for ( final ImageView markerView : markerViews ) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeMarker(markerView);
                    }
                });
            }
            markerPoints.clear();
            markerViews.clear();
            markerPoints = null;
            markerViews = null;
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the user marker exists, bounds are set and the marker is currently a
     * child of the marker layout, which happens once updateUserPosition's first posted task has
     * added it.
     */
    void centerOnUser() {
        if ( null != userMarker && boundsDefined && getMarkerLayout().indexOfChild(userMarker) > -1 ) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    moveToMarker( userMarker, true );
                }
            });
        }
    }


    /**
     * RectF keeps the values as given, so top is yMin and bottom is yMax; defineBounds maps this
     * range onto the map's pixel size, and boundsDefined then unlocks marker calls.
     */
    void setBounds( float xMin, float yMin, float xMax, float yMax ) {

        RectF boundingBox = new RectF( xMin, yMin, xMax, yMax );

        if (null == bounds) {
            bounds = new RectF();
        }

        this.bounds.set( boundingBox );
        defineBounds( this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom );
        boundsDefined = true;
    }

    /**
     * Negative angles are raised by 360 until non-negative, e.g. -90 becomes 270. The decision
     * runs on the UI thread, where an angle arriving during a rotation is queued, or dropped while
     * a recentre is pending.
     */
    public void rotateTo( float destAngle )
    {
        while ( destAngle < 0 ) {
            destAngle += 360;
        }

        final float angle = destAngle;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
            // No user position received yet.
            if ( 0 == lastX && 0 == lastY )
            {
                return;
            }
            if ( rotating )
            {
                if ( !centeringPending )
                    pendingRotations.add(angle);
                return;
            }

            rotating = true;

            // Distances to the target going down and going up, each brought into 0..360. Example:
            // at 10 degrees heading for 350, down is 20 and up is 340, so direction 1 (down) wins;
            // ties also go down.
            float angleCcw = getRotation() - angle < 0 ? getRotation() - angle + 360 : getRotation() - angle;
            float angleCw = angle - getRotation() < 0 ? angle - getRotation() + 360 : angle - getRotation();
            rotationDirection = angleCw >= angleCcw ? 1 : 2;

            // User marker position in screen pixels: translated map coordinate times the zoom
            // scale, minus the scroll offset.
            int markerLeft = (int) ( getCoordinateTranslater().translateAndScaleX( lastX, getScaleX() ) * getScale() ) - getScrollX();
            int markerTop = (int) ( getCoordinateTranslater().translateAndScaleY( lastY, getScaleY() ) * getScale() ) - getScrollY();
            pivotX = markerLeft;
            pivotY = markerTop;

            int[] screenSize = getScreenSize();
            int screenWidth = screenSize[0];
            int screenHeight = screenSize[1];

            // Rotate around the user marker only while it is in the middle of the screen.
            if ( !(new Rect( screenWidth / 4, screenHeight / 4, screenWidth * 3 / 4, screenHeight * 3 / 4 ).contains(pivotX, pivotY)))
            {
                // Example: on a 1080x1920 screen the marker must lie within x 270..810 and y
                // 480..1440, otherwise the pivot becomes 540, 960.
                pivotX = screenWidth / 2;
                pivotY = screenHeight / 2;
            }

            Log.d("MapView", String.format( Locale.US, "Starting rotation from %.1f to %.1f", getRotation(), angle ));
            rotationHandler.post( new RotationWatcher( SirlMapView.this, angle) );
            }});
    }

    /**
     * The first call installs one dispatcher as both the super listener and userTouchListener, so
     * restoring after rotation brings back every added listener. Each listener sees every event
     * whatever earlier ones return, and the dispatcher always returns false. A later
     * setOnTouchListener call replaces the dispatcher.
     */
    public void addTouchListener( OnTouchListener listener )
    {
        if ( null == touchListeners ) {
            touchListeners = new ArrayList<>();
            dispatchTouchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    for ( OnTouchListener l : touchListeners ) {
                        l.onTouch( v, event );
                    }
                    return false;
                }
            };
            userTouchListener = dispatchTouchListener;
            super.setOnTouchListener(dispatchTouchListener);
        }
        touchListeners.add(listener);
    }

    // Advances the rotation by 3 degrees in the current direction and blocks touches meanwhile.
    static void rotateStep( SirlMapView view, float angle )
    {
        // The rotation listener is created once per view and reused for every later rotation.
        if ( null == view.rotationTouchListener ) {
            view.rotationTouchListener = new RotationTouchListener( view );
        }
        view.setSuperOnTouchListener( view.rotationTouchListener );
        int direction = view.rotationDirection;
        float stepped;
        // Example going down from 1: 1 - 3 = -2 wraps to 358; going up from 359: 362 % 360 gives
        // 2.
        if ( direction == 1 ) {
            stepped = angle - 3.0f;
            if ( stepped < 0 ) {
                angle = stepped + 360.0f;
            } else {
                angle = stepped % 360.0f;
            }
        } else if ( direction == 2 ) {
            stepped = angle + 3.0f;
            angle = stepped % 360.0f;
        }
        // The pivot is reapplied on each step, so a pivot chosen by a newer rotateTo takes effect
        // at once.
        view.setPivotX( view.pivotX );
        view.setPivotY( view.pivotY );
        view.setRotation( angle );
    }



    /**
     * Returns false until showMap has created the user marker and setBounds has run. The first
     * accepted position sizes the accuracy circle and adds it and the marker centred on the point;
     * the preceding removals clear any earlier copies.
     */
    public boolean updateUserPosition(final double x, final double y) {
        if ((null != userMarker) && boundsDefined) {

            final double flippedY = flipY( y );

            // Shifts the previous fix so smoothing can animate from it.
            prevX = lastX;
            prevY = lastY;
            prevUpdateTime = lastUpdateTime;
            lastX = x;
            lastY = flippedY;
            lastUpdateTime = System.currentTimeMillis();

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                if (!userMarkerAdded) {
                    accuracyCircle.getLayoutParams().height = accuracyCircle.getLayoutParams().width = 2*(int)(mapUnitScale*getScale());
                    accuracyCircle.setLayoutParams(accuracyCircle.getLayoutParams());
                    accuracyCircle.invalidate();
                    removeMarker(accuracyCircle);
                    removeMarker(userMarker);
                    addMarker(accuracyCircle, x, flippedY, -.5f, -.5f );
                    addMarker( userMarker, x, flippedY, -.5f, -.5f );
                    userMarkerAdded = true;
                } else {

                    // Smoothing applies only when the previous fix is at most 5000 ms older. The
                    // move is split into ten equal slices, e.g. from x 2 to x 7 each slice is 0.5.
                    if ( Common.sShouldSmoothBigChanges && ( lastUpdateTime - prevUpdateTime <= 5000 ) ) {
                        double xSlice = (x - prevX) / 10.0;
                        double ySlice = (flippedY - prevY) / 10.0;

                        // The new task replaces any still running: one animation at a time.
                        animationStep = 0;
                        animationTask = new AnimationStepTask( SirlMapView.this, xSlice, ySlice );
                        periodicHandler.post( animationTask, 100, 10 );
                    } else {
                        // Otherwise the markers jump directly; one that is not shown stays where
                        // it was.
                        if (accuracyCircle.isShown()) {
                            moveMarker(accuracyCircle, x, flippedY);
                        }
                        if ( userMarker.isShown() ) {
                            moveMarker(userMarker, x, flippedY);
                        }
                    }
                }
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Shared with AnimationStepTask and reset to zero for each new task.
     */
    int animationStep = 0;
    AnimationStepTask animationTask;

    /**
     * Returns false before showMap or setBounds. The offsets apply only when the marker is first
     * added; later calls just move it, keeping the first anchoring.
     */
    boolean showHighlightMarker(final double x, final double y, final float offsetX, final float offsetY) {
        if ( null != highlightMarker && boundsDefined) {
            final double flippedY = flipY( y );
            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    if ( ! highlightMarkerAdded ) {
                        addMarker(highlightMarker, x, flippedY, offsetX, offsetY);
                        highlightMarkerAdded = true;
                    } else {
                        moveMarker( highlightMarker, x, flippedY );
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * The image changes right away on the calling thread, while placement is posted.
     */
    boolean showHighlightMarkerWithImage(final double x, final double y, final int imgId, final float
            offsetX, final float offsetY ) {
        if ( null != highlightMarker ) {
            highlightMarker.setImageResource(imgId);
        }
        return showHighlightMarker( x, y, offsetX, offsetY );
    }



    /**
     * Returns null and adds nothing to the map while bounds are undefined, though the lists are
     * still created. The view enters markerViews before AddMarkerTask runs, so it can be removed
     * or restyled immediately.
     */
    ImageView addProductMarker(PointF productPos) {

        final ImageView markerView = new ImageView(getContext());
        markerView.setImageResource(R.drawable.productmarker);

        if ( null == markerPoints ) {
            markerPoints = new ArrayList<>();
            markerViews = new ArrayList<>();
        }
        if ( boundsDefined ) {
            markerPoints.add(productPos);
            final double markerX = productPos.x;
            final double flippedY = flipY( productPos.y );
            uiHandler.post( new AddMarkerTask( this, markerView, markerX, flippedY) );
            markerViews.add(markerView);
        } else {
            return null;
        }
        return markerView;
    }

    /**
     * Fresh lists replace any earlier ones. Markers are numbered from 1 in list order, and each
     * carries a click listener holding its label and flipped position.
     */
    boolean addProductMarkers(List<MapMarkerItem> mapMarkerItems)
    {
        if ( boundsDefined ) {
            markerPoints = new ArrayList<>();
            markerViews = new ArrayList<>();

            for (int i = 0; i < mapMarkerItems.size(); ++i) {
                MapMarkerItem mapMarkerItem = mapMarkerItems.get(i);

                Point point = mapMarkerItem.getPosition();
                markerPoints.add(point.asPointF());

                final double markerX = point.getX();
                final double flippedY = flipY(point.getY());
                final ImageView markerView = mapMarkerItem.createMarkerView(getContext(), i+1);

                String label = mapMarkerItem.getLabel();

                markerView.setOnClickListener(new CalloutClickListener( SirlMapView.this, label, markerX, flippedY));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addMarker(markerView, markerX, flippedY, -.5f, -.5f);
                    }
                });
                markerViews.add(markerView);
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * Returns false for a view not in markerViews; later views then move down one index for
     * setProductMarkerImage.
     */
    boolean removeProductMarker( ImageView markerView ) {
        if ( null != markerPoints && null != markerViews && markerViews.contains(markerView)) {
            int removeIdx = markerViews.indexOf( markerView );
            final ImageView foundView = markerViews.get(removeIdx);

            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    removeMarker( foundView );
                }
            });

            markerViews.remove( foundView );
            return true;
        } else {
            return false;
        }
    }

    /**
     * markerIdx is a position in markerViews, counting markers in the order they were added, minus
     * removed ones.
     */
    boolean setProductMarkerImage( int markerIdx, int imgId ) {
        if ( markerIdx >= markerViews.size() ) return false;
        markerViews.get(markerIdx).setImageResource(imgId);
        return true;
    }

    /**
     * Points at indices 0..passedCount go to the passed path, the rest to the remaining path.
     * Example: five points with passedCount 2 put indices 0 to 2 in passed and 3 to 4 in
     * remaining; passedCount -1 makes all remaining. Without bounds the method returns after
     * building the paints and draws nothing.
     */
    void drawRoute(List<PointF> route, int passedCount )
    {
        try {
            drawLock.acquire();
            passedPoints.clear();
            remainingPoints.clear();

            if ( !routeActive ) {

                // Passed route: blue dots of radius 10 stamped every 30 px along the line; the
                // remaining route below uses grey dots of radius 5.
                Path circlePath = new Path();
                circlePath.addCircle(0, 0, 10, Path.Direction.CW );
                this.routePaint = new Paint();
                this.routePaint.setColor(Color.parseColor("#327ce1"));
                this.routePaint.setStrokeJoin(Paint.Join.ROUND);
                this.routePaint.setStrokeWidth(15);
                PathDashPathEffect dashPathEffect = new PathDashPathEffect(circlePath, 30, 0, PathDashPathEffect.Style.ROTATE);
                this.routePaint.setPathEffect(dashPathEffect);


                circlePath = new Path();
                circlePath.addCircle(0, 0, 5, Path.Direction.CW );
                this.remainingRoutePaint = new Paint();
                this.remainingRoutePaint.setColor(Color.parseColor("#a0a0a0"));
                this.remainingRoutePaint.setStrokeJoin(Paint.Join.ROUND);
                this.remainingRoutePaint.setStrokeWidth(15);
                dashPathEffect = new PathDashPathEffect(circlePath, 30, 0, PathDashPathEffect.Style.ROTATE);
                this.remainingRoutePaint.setPathEffect(dashPathEffect);

                routeActive = true;
            }

            // flipY needs bounds.
            if ( null == bounds )
            {
                return;
            }

            for ( int i = 0; i < route.size(); ++i) {
                PointF inPoint = route.get(i);
                double routeX = inPoint.x;
                double routeY = flipY( inPoint.y );
                if ( i <= passedCount ) {
                    passedPoints.add(new double[]{routeX, routeY});
                } else {
                    remainingPoints.add(new double[]{routeX, routeY});
                }
            }

            // The UI thread draws copies, so a later drawRoute or clearRoute cannot change them.
            final List<double[]> remaining = new ArrayList<>(remainingPoints);
            final List<double[]> passed = new ArrayList<>(passedPoints);
            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    // Each path is removed before it is redrawn, and an empty list leaves that
                    // part undrawn.
                    removePath(remainingPath);
                    if ( !remaining.isEmpty() )
                        remainingPath = drawPath(remaining, remainingRoutePaint);
                    removePath(passedPath);
                    if ( !passed.isEmpty() )
                        passedPath = drawPath(passed, routePaint);
                }

            });

        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Log.e("SirlMapView", e.toString());
            Thread.currentThread().interrupt();
        } finally {
            drawLock.release();
        }
    }

    /**
     * Converts the caller's RectF in place to pixel coordinates, so passing the same object twice
     * translates it twice. The fill uses the color's own alpha; with outline, a 10 px black stroke
     * traces the same rectangle, and both paths go into areaPaths for clearArea.
     */
    void drawArea( RectF rectF, final int color, final boolean outline ) {

        if ( null == bounds )
        {
            return;
        }
        final Paint areaPaint = getDefaultPathPaint();
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setStrokeWidth(15);
        areaPaint.setARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));

        areaPath = new CompositePathView.DrawablePath();
        areaPath.path = new Path();

        rectF.left = getCoordinateTranslater().translateAndScaleX( rectF.left, getScaleX() );
        rectF.right = getCoordinateTranslater().translateAndScaleX( rectF.right, getScaleX() );
        rectF.top = getCoordinateTranslater().translateAndScaleY( flipY( rectF.top ), getScaleY() );
        rectF.bottom = getCoordinateTranslater().translateAndScaleY(flipY(rectF.bottom), getScaleY() );

        areaPath.path.addRect( rectF, Path.Direction.CCW );
        areaPath.paint = areaPaint;

        if ( outline )
        {
            Paint outlinePaint = new Paint();
            outlinePaint.setStyle( Paint.Style.STROKE );
            outlinePaint.setStrokeWidth( 10 );
            outlinePaint.setColor( Color.BLACK );

            areaOutlinePath = new CompositePathView.DrawablePath();
            areaOutlinePath.path = new Path();
            areaOutlinePath.path.addRect( rectF, Path.Direction.CCW );
            areaOutlinePath.paint = outlinePaint;
        }
        // Captured into finals so a later drawArea replacing the fields does not change what this
        // task draws.
        final CompositePathView.DrawablePath area = areaPath;
        final CompositePathView.DrawablePath areaOutline = areaOutlinePath;
        uiHandler.post( new Runnable() {
            @Override
            public void run() {
                areaPaths.add( drawPath( area ) );
                if ( outline ) {
                    areaPaths.add( drawPath( areaOutline ) );
                }
            }
        });
    }

    // Shows the map from cached tiles, or downloads the tiles first when none are cached.
    static void loadMap( SirlMapView view, SirlMapParams mapParam, MapLoadCallback callback )
    {
        // A non-null callback must be a SirlLegacyMapFragment.MapLoadListener, since each outcome
        // casts to it.
        int mapId = mapParam.getMapId();
        TileDownloader downloader = new TileDownloader( view.getContext() );
        String[] scales = downloader.getLocalScales( mapId );
        if ( null == scales ) {
            URL url;
            try {
                url = new URL( mapParam.getTilesUrl() );
            } catch ( MalformedURLException e ) {
                if ( null != callback ) {
                    ((SirlLegacyMapFragment.MapLoadListener) callback).onLoadFailed();
                }
                return;
            }
            // Completion goes to TileDownloadCallback, which receives the view, map id, parameters
            // and callback.
            view.uiHandler.post( new ShowLoadingToastTask( view ) );
            downloader.download( mapId, url, new TileDownloadCallback( view, mapId, mapParam, callback ) );
        } else {
            view.showMap( mapId, scales, mapParam );
            if ( null != callback ) {
                ((SirlLegacyMapFragment.MapLoadListener) callback).onLoadFinished();
            }
        }
    }

    /**
     * Markers are created only on the first call and reused afterwards. Each call registers
     * another zoom listener, of which only onZoomUpdate acts. The map setup itself is posted, so
     * bounds and marker calls work only after it has run.
     */
    private void showMap(final int mapId, final String[] scales, final SirlMapParams mapParam) {

        if (null == userMarker) {
            accuracyCircle = new AccuracyCircle( getContext(), 100, 1000, Color.parseColor("#66b3ff"), false );
            userMarker = new ImageView(getContext());
            userMarker.setImageResource(R.drawable.usermarker);
            accuracyCircle.start();
        }
        if (null == highlightMarker) {
            highlightMarker = new ImageView(getContext());
            highlightMarker.setImageResource(R.drawable.productmarker);
        }

        if (null == spareMarker) {
            spareMarker = new ImageView(getContext());
            spareMarker.setImageResource(R.drawable.productmarker);
        }
        this.addZoomPanListener(new ZoomPanListener() {
            @Override
            public void onPanBegin(int x, int y, Origination origin) {

            }
            @Override
            public void onPanEnd(int x, int y, Origination origin) {

            }
            @Override
            public void onPanUpdate(int x, int y, Origination origin) {

            }
            @Override
            public void onZoomBegin(float scale, Origination origin) {

            }
            @Override
            public void onZoomUpdate(float scale, Origination origin) {
                if ( null != accuracyCircle ) {
                    // Example: 20 px per unit at scale 0.5 gives a diameter of 2 * 10 = 20 px.
                    accuracyCircle.getLayoutParams().height = accuracyCircle.getLayoutParams().width = 2*(int)(mapUnitScale*scale);
                    accuracyCircle.setLayoutParams(accuracyCircle.getLayoutParams());
                    accuracyCircle.invalidate();
                }
            }
            @Override
            public void onZoomEnd(float scale, Origination origin) {

            }
        } );

        uiHandler.post( new Runnable() {
            @Override
            public void run() {

                // Drops the previous map's tiles and detail levels before the new ones are added.
                getTileCanvasViewGroup().clear();
                getDetailLevelManager().invalidateAll();
                getDetailLevelManager().resetDetailLevels();
                setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.NONE);

                SirlMapParams.MapParam map = mapParam.getMapParam();
                pixelWidth = map.getPixelWidth();
                pixelHeight = map.getPixelHeight();
                setSize(pixelWidth, pixelHeight);

                // Example: 1000 px high over y 0..50 gives 20 px per map unit.
                mapUnitScale = (float) (map.getPixelHeight() / (map.getYMax() - map.getYMin()));
                setBounds( (float)map.getXMin(),  (float)map.getYMin(),  (float)map.getXMax(),  (float)map.getYMax() );

                // Installed only once, since the provider stays the same across maps.
                if (!bitmapProviderSet) {
                    setBitmapProvider( bitmapProvider );
                    bitmapProviderSet = true;
                }

                for ( String scale : scales ) {
                    try {
                        // Example: the entry "500" becomes detail level 0.5 with 256 px tiles
                        // under the ML_ID folder for this map and scale 500.
                        float parsedScale = Float.parseFloat(scale) / 1000f;
                        addDetailLevel( parsedScale, "ML_ID-" + Integer.toString(mapId) + "/" + scale + "/tile-%d-%d.png", 256, 256 );
                    } catch (NumberFormatException e ) {
                        /* Skip entries that are not scale values. */
                    }
                }

                getTileCanvasViewGroup().requestRender();

                int[] screenSize = getScreenSize();
                int screenW = screenSize[0];
                int screenH = screenSize[1];
                // Example: a 1080x1920 screen and a 2160 px wide map give 0.5, which becomes both
                // the start scale and the minimum, with 1 as the maximum.
                float minScreenDim = ( screenW >= screenH ) ? screenH : screenW;
                float smallerRatio = minScreenDim / pixelWidth;
                setScale( smallerRatio );
                setScaleLimits(smallerRatio, 1);
            }
        });
    }



    // Converts a y coordinate between the map's axis and the inverted view axis.
    private double flipY( double y ) {
        // Computes yMin + yMax - y, e.g. with y spanning 0..50, 10 becomes 40; bounds must be set
        // first.
        return bounds.bottom - (y-bounds.top);
    }

    /**
     * Changes the active listener without touching userTouchListener, so the user's listener can
     * be restored later.
     */
    private void setSuperOnTouchListener( View.OnTouchListener listener ) {
        super.setOnTouchListener( listener );
    }
}
