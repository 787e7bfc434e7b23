package com.solmenix.mapping.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.solmenix.core.Common;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.MapInitListener;
import com.solmenix.mapping.MapReadyCallback;
import com.solmenix.mapping.R;
import com.solmenix.mapping.SirlMap;
import com.solmenix.mapping.ui.MapMarkerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubs.backend.BackendStandIn;

/** SirlLegacyMap's calls on store 12's map (20 x 10 m on 1000 x 500 px), loaded through its fragment, and the tile cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewRulesTest {
    private BackendStandIn backend;
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private SirlLegacyMapFragment fragment;
    private SirlLegacyMap map;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("com.solmenix.core.models.internal.PREF_API_KEY", "k").commit();
        new TileCache(activity).clear();
        fragment = new SirlLegacyMapFragment(null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // After the fragment's SDK manager has read its settings, which name the default back end.
        backend = BackendStandIn.start();
        Common.setServerBaseUrl(backend.url());
        load();
    }

    @After
    public void end() {
        backend.stop();
        new TileCache(activity).clear();
    }

    private void load() throws InterruptedException {
        map = null;
        fragment.loadMap(new MappedLocation(12), new MapReadyCallback() {
            @Override public void onMapReady(SirlMap ready) { map = (SirlLegacyMap) ready; }
            @Override public void onMapError(String errorMessage) { throw new AssertionError(errorMessage); }
        });
        for (int i = 0; i < 100 && map == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull(map);
    }

    /** Whether the load showed the download notice, which it does only when it downloads the tiles. */
    private static boolean downloaded() {
        boolean shown = "Please wait for map to load...".equals(ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        return shown;
    }

    @Test
    public void tilesAreDownloadedOnceThenServedFromTheCacheUntilCleared() throws Exception {
        assertEquals(true, downloaded());
        map.clearLocation();
        load();
        assertEquals(false, downloaded());
        assertEquals(8, map.getMapView().getTileCanvasViewGroup().getChildCount());

        fragment.clearTileCache();
        map.clearLocation();
        load();
        assertEquals(true, downloaded());
        assertEquals(8, map.getMapView().getTileCanvasViewGroup().getChildCount());
    }

    @Test
    public void markersShowTheirCalloutPathsAndShapesAreDrawnAndTapsComeBackInMapCoordinates() {
        SirlMapView view = map.getMapView();
        map.setMarkers(Arrays.asList(new MapMarkerItem("Bread", new Point(15, 7)), new MapMarkerItem("Milk", new Point(5, 3))));
        map.renderPath(Arrays.asList(new Point(2, 2), new Point(18, 2)));
        map.renderFilledShape(new RectF(8, 9, 12, 6), Color.RED, false);
        final double[] tapped = new double[2];
        map.registerOnClickLocationCallback(point -> System.arraycopy(point, 0, tapped, 0, 2));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View milk = null;
        for (int i = 0; i < view.getMarkerLayout().getChildCount(); i++) {
            View marker = view.getMarkerLayout().getChildAt(i);
            if ("2. Milk".contentEquals(String.valueOf(marker.getContentDescription()))) {
                milk = marker;
            }
        }
        milk.performClick();
        assertEquals("Milk", ((TextView) view.getCalloutLayout().getChildAt(0)).getText().toString());

        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // The path starts at (2, 2) m, 100 px across and 400 px down; the shape's middle is (10, 7.5) m.
        assertEquals(Color.parseColor("#327ce1"), shown.getPixel(screenX(view, 100), screenY(view, 400)));
        assertEquals(Color.RED, shown.getPixel(screenX(view, 500), screenY(view, 125)));
        // Clearing the shapes removes every one drawn, not just the last.
        map.renderFilledShape(new RectF(14, 9, 16, 6), Color.GREEN, false);
        map.clearFilledShapes();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(shown));
        assertNotEquals(Color.RED, shown.getPixel(screenX(view, 500), screenY(view, 125)));

        float x = screenX(view, 100);
        float y = screenY(view, 100);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(2.0, tapped[0], 0.05);
        assertEquals(8.0, tapped[1], 0.05);
    }

    @Test
    public void aStoreThatFailedToLoadLoadsOnTheNextTryIntoANewMapView() throws Exception {
        SirlMapView fresh = new SirlMapView(activity);
        activity.addContentView(fresh, new android.view.ViewGroup.LayoutParams(320, 160));
        String[] outcome = new String[1];
        MapInitListener listener = new MapInitListener() {
            @Override public void onReady() { outcome[0] = "ready"; }
            @Override public void onError() { outcome[0] = "error"; }
        };
        Common.setServerBaseUrl("http://127.0.0.1:9");
        map.initialize(new MappedLocation(12), fresh, listener);
        awaitOutcome(outcome);
        assertEquals("error", outcome[0]);

        Common.setServerBaseUrl(backend.url());
        outcome[0] = null;
        map.initialize(new MappedLocation(12), fresh, listener);
        awaitOutcome(outcome);
        assertEquals("ready", outcome[0]);
        assertSame(fresh, map.getMapView());
        assertEquals(8, fresh.getTileCanvasViewGroup().getChildCount());
    }

    private static void awaitOutcome(String[] outcome) throws InterruptedException {
        for (int i = 0; i < 100 && outcome[0] == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void gesturesReachTheListenerOnceAfterTheStoreIsEnteredAgain() {
        int[] downs = {0};
        fragment.setSimpleOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { downs[0]++; return false; }
        });
        fragment.enteredLocation(new MappedLocation(12));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        map.getMapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        assertEquals(1, downs[0]);
    }

    @Test
    public void aShownRouteRecentersOnTheUserAfterEveryScroll() {
        SirlMapView view = map.getMapView();
        view.setScale(1f);
        map.setCurrentLocation(new Point(15, 5));
        map.renderPath(Arrays.asList(new Point(2, 2), new Point(18, 2)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) {
            view.scrollTo(0, 0);
            view.scrollTo(5, 0);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue("scroll " + view.getScrollX(), view.getScrollX() > 100);
        }
    }

    @Test
    public void theMapFragmentComesBackAfterARotationAndAfterTheProcessDies() {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        controller.recreate();
        assertNotNull(controller.get().findViewById(R.id.sirlmap));

        AppCompatActivity restored = Robolectric.buildActivity(AppCompatActivity.class).setup(saved).get();
        assertTrue(restored.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SirlLegacyMapFragment);
        assertNotNull(restored.findViewById(R.id.sirlmap));
    }

    private static int screenX(SirlMapView view, int mapPixel) {
        return (int) (mapPixel * view.getScale()) - view.getScrollX();
    }

    private static int screenY(SirlMapView view, int mapPixel) {
        return (int) (mapPixel * view.getScale()) - view.getScrollY();
    }
}
