package com.solmenix.mapping.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.qozix.tileview.markers.MarkerLayout;
import com.solmenix.core.Common;
import com.solmenix.mapping.legacy.models.SirlMapParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendStandIn;

/** The map view's tile cache and its flips between map and view coordinates. */
@RunWith(RobolectricTestRunner.class)
public class MapViewRulesTest {
    private BackendStandIn backend;
    private AppCompatActivity activity;
    private SirlMapParams params;
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        backend = BackendStandIn.start();
        Common.setServerBaseUrl(backend.url());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("com.solmenix.core.models.internal.PREF_API_KEY", "k").commit();
        new TileCache(activity).clear();
        params = new SirlMapParams(12, backend.url() + "/locations/12/tiles.zip",
                new SirlMapParams.MapParam(1000, 500, 0, 20, 0, 10));
    }

    @After
    public void end() {
        backend.stop();
        new TileCache(activity).clear();
    }

    private SirlMapView load() throws InterruptedException {
        SirlMapView view = new SirlMapView(activity);
        activity.setContentView(view);
        int before = events.size();
        SirlMapView.loadMap(view, params, new SirlLegacyMapFragment.MapLoadListener() {
            @Override public void onLoadFinished() { events.add("finished"); }
            @Override public void onLoadFailed() { events.add("failed"); }
            @Override public void onMapLoaded() { }
        });
        for (int i = 0; i < 100 && events.size() == before; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void tilesAreDownloadedOnceThenServedFromTheCacheUntilClearedOrExpired() throws Exception {
        TileDownloader downloader = new TileDownloader(activity);
        assertNull(downloader.getLocalScales(12));

        SirlMapView first = load();
        assertEquals("finished", events.get(0));
        assertArrayEquals(new String[] {"1000"}, downloader.getLocalScales(12));
        assertEquals(8, first.getTileCanvasViewGroup().getChildCount());

        // Later loads need no back end.
        backend.stop();
        SirlMapView second = load();
        assertEquals("finished", events.get(1));
        assertEquals(8, second.getTileCanvasViewGroup().getChildCount());

        File folder = TileCache.mapFolder(activity, 12);
        folder.setLastModified(System.currentTimeMillis() - (Common.mapTtlMinutes + 1) * 60_000L);
        assertNull(downloader.getLocalScales(12));
        assertTrue(!folder.exists());

        new TileCache(activity).clear();
        load();
        assertEquals("failed", events.get(2));
    }

    @Test
    public void positionsAreFlippedOntoTheViewAndTapsBackToTheMap() throws Exception {
        SirlMapView view = load();
        view.updateUserPosition(5, 3);
        view.showHighlightMarker(15, 7, -.5f, -1f);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // 20 x 10 m on 1000 x 500 px, y up on the map and down in the view.
        MarkerLayout.LayoutParams user = (MarkerLayout.LayoutParams) view.userMarker.getLayoutParams();
        assertEquals(250, user.x);
        assertEquals(350, user.y);
        MarkerLayout.LayoutParams highlight = (MarkerLayout.LayoutParams) view.getMarkerLayout()
                .getChildAt(view.getMarkerLayout().getChildCount() - 1).getLayoutParams();
        assertEquals(750, highlight.x);
        assertEquals(150, highlight.y);

        final double[] tapped = new double[2];
        view.enableTapListener(point -> System.arraycopy(point, 0, tapped, 0, 2), false);
        float x = 100 * view.getScale() - view.getScrollX();
        float y = 100 * view.getScale() - view.getScrollY();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(2.0, tapped[0], 0.05);
        assertEquals(8.0, tapped[1], 0.05);
    }
}
