/*
 * Drives the store map through the plugin's enableSIRL, openSIRLSearch and closeSIRLSearch actions
 * in a running activity against a local back end. Each test enables positioning for store 12 in
 * test mode, opens the map, waits for marker views and checks their pixel positions. The map is
 * 1000 × 500 px, so a point (x, y) in metres lands 50x across and 50(10 − y) down. Waits mix
 * looper time and wall time because some work runs on real threads. The manager singleton is reset
 * by reflection before and after each test.
 */
package com.solmenix.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvitia.dev.MainActivity;
import com.qozix.tileview.markers.MarkerLayout;
import com.solmenix.core.Common;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.recording.TripRecorder;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.legacy.TileCache;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendStandIn;

/** openSIRLSearch / closeSIRLSearch as the page calls them: the store map, routes and search. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {
    /**
     * Arguments in the form the plugin receives: a JSON array holding one string that is itself a
     * JSON object, here customer 7, purchase 8, test mode and store 12.
     */
    private static final String ENABLE = "[\"{\\\"customer_id\\\":7,\\\"purchase_id\\\":8,\\\"api_key\\\":\\\"k\\\","
            + "\\\"test_mode\\\":true,\\\"sirl_store_id\\\":12}\"]";
    /**
     * Opens with a top offset of 50 and the item at (5, 3) m.
     */
    private static final String OPEN = "[\"{\\\"top\\\":50,\\\"itemLocation\\\":{\\\"x\\\":5,\\\"y\\\":3}}\"]";

    private BackendStandIn backend;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Reset first so enableSIRL builds a new manager instead of reusing one from an earlier
        // test.
        resetManager();
        backend = BackendStandIn.start();
        // The base URL points at this test's back end before the activity and plugin start.
        Common.setServerBaseUrl(backend.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cleared tile cache makes each test load its tiles from the back end.
        new TileCache(activity).clear();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        call("enableSIRL", ENABLE);
        run(1000);
    }

    @After
    public void end() throws Exception {
        SirlPipsManager.getInstance().stopLocationUpdates();
        TripRecorder.getInstance().leftLocation();
        resetManager();
        backend.stop();
        new TileCache(activity).clear();
    }

    private static void resetManager() throws Exception {
        // Set through reflection, because this test sits outside the manager's package.
        Field instance = SirlPipsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void call(String action, String args) {
        // "cb" is the callback id; the 50 ms run that follows lets the action's posted work take
        // effect.
        activity.fprPlugin.webView.getPluginManager().exec("JalviTiaCordovaPlugin", action, "cb", args);
        run(50);
    }

    /** Runs the main looper, on its clock and the wall's (the plugin's timer and the downloads are real threads). */
    private void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each round advances the looper 50 ms but sleeps only about 20 ms, so looper time runs
        // ahead: run(1000) makes at most about 50 rounds, up to roughly 2.5 s of looper time, and
        // always at least one.
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private void runUntil(BooleanSupplier done) {
        // At most 150 rounds of run(70), roughly ten seconds of real time, with the condition
        // checked before each.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            run(70);
        }
        // Checked once more, so a condition met only in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    private SirlMapView mapView() {
        return activity.findViewById(R.id.sirlmap);
    }

    /** Marker views showing the given drawable. */
    private List<View> markers(int drawable) {
        List<View> found = new ArrayList<>();
        MarkerLayout layout = mapView().getMarkerLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Matched by the resource the drawable was created from, because marker kinds differ
            // only in their image.
            if (child instanceof ImageView && ((ImageView) child).getDrawable() != null
                    && Shadows.shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawable) {
                found.add(child);
            }
        }
        return found;
    }

    private static MarkerLayout.LayoutParams at(View marker) {
        return (MarkerLayout.LayoutParams) marker.getLayoutParams();
    }

    private SirlMapFragment mapFragment() {
        SirlMapFragment found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SirlMapFragment) {
                // Fails if a second map fragment exists; the close test relies on this after
                // opening twice.
                assertEquals(null, found);
                found = (SirlMapFragment) fragment;
            }
        }
        return found;
    }

    /** The shopper walks to (x, y): every later position is there. */
    private void walkTo(double x, double y) {
        // The augmenter replaces every later position with (x, y), whatever the engine reports.
        SirlPipsManager.getInstance().addLocationAugmenter(location -> new Location(x, y, 0));
    }

    @Test
    public void storeMapShowsItsTilesAndTheUserWithAccuracyCircle() {
        call("openSIRLSearch", OPEN);
        runUntil(() -> mapView() != null && !markers(R.drawable.usermarker).isEmpty());

        assertEquals(8, mapView().getTileCanvasViewGroup().getChildCount());
        MarkerLayout.LayoutParams user = at(markers(R.drawable.usermarker).get(0));
        // The test engine is near (11.5, 4.5) m: 575 px across, 275 px down on the 1000 x 500 px map.
        assertTrue(user.x + "", user.x >= 550 && user.x <= 600);
        assertTrue(user.y + "", user.y >= 250 && user.y <= 300);
        MarkerLayout layout = mapView().getMarkerLayout();
        // The accuracy circle sits just before the user marker among the layout's children.
        assertTrue(layout.getChildAt(layout.indexOfChild(markers(R.drawable.usermarker).get(0)) - 1)
                instanceof com.solmenix.mapping.legacy.AccuracyCircle);
    }

    @Test
    public void routeToTheItemStartsAndCompletesWhenTheShopperReachesIt() {
        call("openSIRLSearch", OPEN);
        runUntil(() -> mapView() != null && markers(R.drawable.productmarker).size() == 1);
        // The item at (5, 3) lands 5 × 50 = 250 across and (10 − 3) × 50 = 350 down.
        assertEquals(250, at(markers(R.drawable.productmarker).get(0)).x);
        assertEquals(350, at(markers(R.drawable.productmarker).get(0)).y);

        List<String> events = new ArrayList<>();
        mapFragment().showRouteToItems(Collections.singletonList(item(5, 3)), new RouteStatusListener() {
            @Override public void onRouteStart(List<? extends RoutedObject> items) { events.add("start " + items.size()); }
            @Override public void onRouteComplete() { events.add("complete"); }
            @Override public void onRouteFail(RouteError error) { events.add("fail"); }
        });
        // onRouteStart runs inside showRouteToItems, before any looper time passes.
        assertEquals(Collections.singletonList("start 1"), events);
        run(1500);
        // The shopper is still away from the item, so the route has not completed.
        assertEquals(1, events.size());

        // About a third of a metre from the item at (5, 3), and the route is then expected to
        // complete.
        walkTo(5.3, 3.2);
        run(1500);
        assertEquals("complete", events.get(events.size() - 1));
        assertEquals(2, events.size());
    }

    @Test
    public void searchListsMatchingShelvesAndRoutesToTheChosenOne() {
        call("openSIRLSearch", OPEN);
        runUntil(() -> mapView() != null && markers(R.drawable.productmarker).size() == 1);

        ((TextView) activity.findViewById(R.id.sirl_search_query)).setText("bre");
        LinearLayout results = activity.findViewById(R.id.sirl_search_results);
        // The query "bre" typed above leads to results added later, so the test waits for the
        // first one.
        runUntil(() -> results.getChildCount() > 0);
        run(300);
        // The extra 300 ms makes sure no further matches arrive after the first.
        assertEquals(1, results.getChildCount());
        assertEquals("Bread", ((TextView) results.getChildAt(0)).getText().toString());

        results.getChildAt(0).performClick();
        run(300);
        List<View> marked = markers(R.drawable.productmarker);
        assertEquals(1, marked.size());
        // The marker at 750, 150 places the Bread shelf at (15, 7) m: 750 / 50 across and 10 − 150
        // / 50 up.
        assertEquals(750, at(marked.get(0)).x);
        assertEquals(150, at(marked.get(0)).y);
        // The route start is checked through the log, because no route listener is registered in
        // this test.
        assertTrue(logged("Route start!"));
    }

    @Test
    public void closeHidesTheMapAndASecondOpenWhileOpenDoesNothing() {
        call("openSIRLSearch", OPEN);
        runUntil(() -> mapView() != null && mapView().isShown());
        call("openSIRLSearch", OPEN);
        run(800);
        // Called only for its check that the second open added no second fragment.
        mapFragment();

        call("closeSIRLSearch", "[]");
        // The map view remains but is no longer shown.
        assertFalse(mapView().isShown());
    }

    @Test
    public void theUserMarkerComesToRestOnTheLastPosition() {
        call("openSIRLSearch", OPEN);
        runUntil(() -> mapView() != null && !markers(R.drawable.usermarker).isEmpty());
        // Engine updates stop so that only the positions fed by hand move the marker.
        SirlPipsManager.getInstance().stopLocationUpdates();

        // Positions 300 ms apart: each move starts while the one before is still animated.
        for (int x = 6; x <= 9; x++) {
            mapFragment().onLocationUpdate(new Location(x, 3, 0));
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // Two seconds let the last animation finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        MarkerLayout.LayoutParams user = at(markers(R.drawable.usermarker).get(0));
        // Rest at (9, 3): 9 × 50 = 450 across and (10 − 3) × 50 = 350 down, within 1 px.
        assertEquals(450, user.x, 1);
        assertEquals(350, user.y, 1);
    }

    private static boolean logged(String message) {
        // Needs an exact match of the message under the given tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShopperPortal")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static RoutedObject item(double x, double y) {
        return new RoutedObject() {
            @Override public double getX() { return x; }
            @Override public double getY() { return y; }
            // Metadata with a single info entry.
            @Override public Map<String, String> getMetaData() { return Collections.singletonMap("info", "Item"); }
        };
    }
}
