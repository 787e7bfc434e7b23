package com.jalvitia.start;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solmenix.core.Common;
import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.listeners.TripStateListener;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.ips.position.Point;
import com.solmenix.mapping.MapReadyCallback;
import com.solmenix.mapping.R;
import com.solmenix.mapping.SirlMap;
import com.solmenix.mapping.legacy.SirlLegacyMap;
import com.solmenix.mapping.legacy.SirlLegacyMapFragment;
import com.solmenix.mapping.legacy.SirlMapView;
import com.solmenix.mapping.ui.MapMarkerItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import app.domain.DomainDataStore;
import stubs.backend.BackendStandIn;

/**
 * Runs, as a caller would, the public calls that the app's own start does not reach: the SDK
 * manager, the legacy map through its fragment, and the consent domain data store, against the
 * back-end stand-in's store 12. Each call prints what it gives; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallerExample {
    /** Store 12's beacons, which enter the store, and its PIPS nodes, which position the phone. */
    private static final String FRAME = "[{mac: 'C0:FF:EE:12:00:01', rssi: -60}, {mac: 'C0:FF:EE:12:00:02', rssi: -60},"
            + " {mac: 'C0:FF:EE:12:00:03', rssi: -60}, {mac: 'C0:FF:EE:12:00:04', rssi: -60}, {mac: 'C0:FF:EE:12:00:05', rssi: -60},"
            + " {mac: 'C0:FF:EE:12:10:01', rssi: -86}, {mac: 'C0:FF:EE:12:10:02', rssi: -72},"
            + " {mac: 'C0:FF:EE:12:10:03', rssi: -87}, {mac: 'C0:FF:EE:12:10:04', rssi: -80}]";

    /**
     * Entry for launching the example as a program: it passes this class to AppHost.run.
     */
    public static void main(String[] args) {
        AppHost.run(CallerExample.class);
    }

    /**
     * Shared by advertise and showMap: every pause between steps in this example is a host.runFor
     * call on this one instance.
     */
    private final AppHost host = new AppHost();
    /**
     * Stays null until onTripStarted runs, so if no trip started during the first frames, the log
     * path built in run reads "/logs/null/partial".
     */
    private String tripId;
    /**
     * Set only by the fragment's onMapReady. showMap polls it after each frame, and if it is still
     * null after 20 frames, the later map.getMapView() call throws NullPointerException.
     */
    private SirlLegacyMap map;

    @Test
    public void run() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application before the manager is built, so both location
        // permissions are already held when any manager call runs.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        System.out.println("== SirlPipsManager");
        // Pins the manager to store 12, whose beacons FRAME lists, and turns on automatic trip
        // start and stop; a started trip is what fills tripId through the listener below.
        SirlPipsManager manager = SirlPipsManager.getInstance(new SirlPipsManager.Config(app).setAPIKey("k")
                .setServerUrl(backend.url())
                .setLocationConfig(new LocationProviderConfig.Builder(app).setSingleStoreId(12).enableAutoTripStartStop(true).build()));
        manager.registerTripStateListener(new TripStateListener() {
            @Override public void onTripStarted(String id, MappedLocation location) {
                tripId = id;
                System.out.println("trip started " + id + " in " + location);
            }
            @Override public void onTripEnded(String id, MappedLocation location) {
                System.out.println("trip ended " + id + " in " + location);
            }
        });
        manager.registerMappedLocationCallback(new MappedLocationCallback() {
            @Override public void enteredLocation(MappedLocation location) { System.out.println("entered " + location); }
            @Override public void leftLocation() { System.out.println("left the store"); }
        });
        // Prints each position and returns the same object unchanged, so this augmenter only
        // observes.
        manager.addLocationAugmenter(location -> {
            System.out.printf("position %.2f, %.2f%n", location.getX(), location.getY());
            return location;
        });
        // The getters below report what these three frames produced, and the log step further down
        // needs onTripStarted to have fired by now.
        advertise(3);
        System.out.println("current location " + manager.getCurrentLocation());
        System.out.println("current raw location " + manager.getCurrentRawLocation());
        System.out.println("current store " + manager.getCurrentMlid());
        System.out.println("updating location " + manager.isUpdatingLocation());
        System.out.println("installation uuid " + manager.getInstallationUuid());
        System.out.println("server url " + manager.getServerUrl());
        manager.setMapTTL(0);
        // Reads Common.mapTtlMinutes directly after the setter, to show what value the manager
        // stored for a TTL of 0.
        System.out.println("map TTL after setMapTTL(0): " + Common.mapTtlMinutes + " minutes");
        manager.initiatePartialLogUpload();
        host.runFor(500);
        // Joins every body received on the path and splits the result into lines. With no bodies
        // the joined string is empty and split gives one empty element, so log.length is 1.
        String[] log = String.join("", backend.received("/logs/" + tripId + "/partial")).split("\n");
        // Math.min stops Arrays.copyOf from padding with nulls: if only two lines arrived, two are
        // printed, not two plus two "null".
        System.out.println("log uploaded to the back end, " + log.length + " lines, the first four:\n"
                + String.join("\n", Arrays.copyOf(log, Math.min(4, log.length))));

        // Must follow the frames above, because the fragment loads the map of the store that was
        // entered.
        showMap();

        // Comes after showMap, whose advertise calls feed this same manager. The next print shows
        // isUpdatingLocation once updates have stopped.
        manager.clearCache();
        manager.stopLocationUpdates();
        System.out.println("after clearCache and stopLocationUpdates, updating location " + manager.isUpdatingLocation());

        System.out.println("== DomainDataStore");
        DomainDataStore store = new DomainDataStore(app);
        // Two consent groups with different statuses. The lines below read the store's preferences
        // directly, and a missing key prints as "domainGroupsArray null".
        store.saveDomainData("{\"Groups\": [{\"CustomGroupId\": \"C0001\", \"GroupName\": \"Necessary\", \"Status\": \"always active\"},"
                + " {\"CustomGroupId\": \"C0004\", \"GroupName\": \"Targeting\", \"Status\": \"inactive\"}]}");
        System.out.println("domainGroupsArray " + store.preferences.getString("domainGroupsArray", null));
        // Dumps everything in the consent SDK's internal preference file, the same file name
        // OTPublishersSDK uses.
        System.out.println("internal preferences " + app.getSharedPreferences(
                "com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE).getAll());
        backend.stop();
    }

    private void advertise(int frames) throws Exception {
        // Parses FRAME afresh for each delivery, then runs the host, so advertise(n) makes n
        // delivery-and-run steps of 1000 each.
        for (int i = 0; i < frames; i++) {
            AppHost.deliverAdvertisements(new JSONArray(FRAME));
            host.runFor(1000);
        }
    }

    /** The fragment loads the entered store's map and hands it over; then each SirlLegacyMap call. */
    private void showMap() throws Exception {
        System.out.println("== SirlLegacyMap");
        // A bare AppCompatActivity, built and set up, hosts the fragment in android.R.id.content.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SirlLegacyMapFragment fragment = new SirlLegacyMapFragment(new MapReadyCallback() {
            @Override public void onMapReady(SirlMap ready) { map = (SirlLegacyMap) ready; }
            @Override public void onMapError(String errorMessage) { System.out.println("map error " + errorMessage); }
        });
        // commitNow attaches the fragment synchronously, so it is already added when the polling
        // loop starts.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        for (int i = 0; i < 20 && map == null; i++) {
            advertise(1);
        }
        advertise(1);
        SirlMapView view = map.getMapView();
        System.out.println("map ready with " + view.getTileCanvasViewGroup().getChildCount() + " tiles");

        // The loop below finds Bread's marker by the exact content description "1. Bread". If no
        // marker has it, nothing is clicked, getChildAt(0) on the callout layout may be null, and
        // the getText call fails.
        map.setMarkers(Arrays.asList(new MapMarkerItem("Bread", new Point(15, 7)), new MapMarkerItem("Milk", new Point(5, 3))));
        host.runFor(100);
        for (int i = 0; i < view.getMarkerLayout().getChildCount(); i++) {
            View marker = view.getMarkerLayout().getChildAt(i);
            // String.valueOf turns a null description into "null", which does not match, instead
            // of throwing.
            if ("1. Bread".contentEquals(String.valueOf(marker.getContentDescription()))) {
                marker.performClick();
            }
        }
        System.out.println("tapped marker 1, callout '" + ((TextView) view.getCalloutLayout().getChildAt(0)).getText() + "'");
        // Only whether setOneOfManyMarkers returned a view is printed, not the view itself.
        System.out.println("setOneOfManyMarkers gave a marker view: " + (map.setOneOfManyMarkers(new PointF(10, 5)) != null));
        map.setCustomMarker(new Point(18, 2), R.drawable.productmarker, -.5f, -1f);
        map.renderPath(Arrays.asList(new Point(5, 3), new Point(10, 3), new Point(15, 7)));
        // Color.argb(128, 255, 0, 0) is red at about half opacity.
        map.renderFilledShape(new RectF(8, 9, 12, 6), Color.argb(128, 255, 0, 0), true);
        map.rotate(30);
        // The callback receives the tapped point as map coordinates, with point[0] as x and
        // point[1] as y.
        map.registerOnClickLocationCallback(point -> System.out.printf("tap at map %.2f, %.2f%n", point[0], point[1]));
        host.runFor(500);
        // Turns map point (4, 10 - 6) into a touch position on the view: translate it to
        // base-content pixels, multiply by the current scale, then subtract the scroll offset. For
        // example, content x 200 at scale 0.5 with scrollX 30 lands at x 70.
        tap(view, view.getCoordinateTranslater().translateX(4) * view.getScale() - view.getScrollX(),
                view.getCoordinateTranslater().translateY(10 - 6) * view.getScale() - view.getScrollY());
        // Read before adjustZoomToFitPoints and the runFor(100) that follows, so the print shows
        // the scale across the call.
        float before = view.getScale();
        map.adjustZoomToFitPoints(Arrays.asList(new Point(8, 4), new Point(12, 6)));
        host.runFor(100);
        System.out.println("adjustZoomToFitPoints (8, 4) and (12, 6): scale " + before + " -> " + view.getScale());
        // Prints the whole view tree from the window's decor view, starting with an empty indent.
        AppHost.printViews(activity.getWindow().getDecorView(), "");
    }

    private static void tap(View view, float x, float y) {
        // Both events share downTime now, and the UP comes 50 later in event time at the same
        // point, so they form one short gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
