/*
 * Drives SirlPipsManager's BLE store detection end to end. startBackend starts BackendStandIn and
 * points Common at it; startManager builds a new manager singleton with location granted;
 * advertise hands scan results to the shadow LE scanner's callbacks; nextFrame moves the clock one
 * second. The first test enters and leaves store 12 by signal strength, then checks that unknown
 * addresses land in the blacklist database. The second makes one address lookup fail and checks
 * that the next frame still enters. The helpers are public and static so other tests can call
 * them.
 */
package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.solmenix.core.listeners.TripStateListener;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.internal.BlacklistDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.backend.BackendStandIn;

/**
 * Store detection from BLE as the app runs it: SirlPipsManager without a store id, the default
 * BleMlResolver, and the back-end stand-in serving store 12.
 */
@RunWith(RobolectricTestRunner.class)
public class BleStoreDetectionTest {
    /**
     * Addresses the back end maps to store 12; five are advertised together in each frame.
     */
    public static final String[] STORE_12 = {"C0:FF:EE:12:00:01", "C0:FF:EE:12:00:02", "C0:FF:EE:12:00:03",
            "C0:FF:EE:12:00:04", "C0:FF:EE:12:00:05"};
    /**
     * Addresses the back end does not know; they are expected to end up as five blacklist rows.
     */
    public static final String[] UNKNOWN = {"DE:AD:00:00:00:01", "DE:AD:00:00:00:02", "DE:AD:00:00:00:03",
            "DE:AD:00:00:00:04", "DE:AD:00:00:00:05"};

    private BackendStandIn backend;
    /**
     * Trip events recorded as "start N" or "end N" in the order they arrive.
     */
    private final List<String> trips = new ArrayList<>();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test gets a new back end, stopped again after it.
     */
    @Before
    public void startBackend() {
        backend = startBackend(null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The stand-in on loopback, the SDK pointed at it, the API key cached as enableSIRL does. */
    public static BackendStandIn startBackend(String dataDir) {
        // The data directory is passed only for this start: the property is cleared straight
        // after, so later starts use the default data.
        if (dataDir != null) {
            System.setProperty("backend.data", dataDir);
        }
        BackendStandIn backend = BackendStandIn.start();
        System.clearProperty("backend.data");
        // Every SDK request then goes to this back end's URL.
        Common.setServerBaseUrl(backend.url());
        Application app = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.solmenix.core.models.internal.PREF_API_KEY", "k").apply();
        return backend;
    }

    /** Hands the advertisements to every scan callback registered with the shadowed scanner. */
    public static void advertise(int rssi, String... macs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (String mac : macs) {
            // Each address becomes a ScanResult with a minimal advertisement record, stamped with
            // the current elapsed time. The callbacks are copied first, so one that registers or
            // removes a scanner during delivery does not disturb the loop.
            ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(new byte[]{2, 1, 6}),
                    rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(1, result);
            }
        }
    }

    /** Runs the main looper without moving the clock until the condition holds (back-end answers come meanwhile). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Unlike PluginTestBase.await, plain idle() runs only tasks already due, so resolver
        // frames are not advanced while waiting. The last check is returned for the caller to
        // assert.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** One resolver frame: the orchestrator asks the resolver once a second. */
    public static void nextFrame() {
        // Advancing 1000 ms runs exactly one of the once-a-second resolver ticks.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
    }

    public static SirlPipsManager startManager(LocationProviderConfig.Builder location) {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears the singleton so getInstance builds a manager with this config and does not
        // return one left by an earlier test.
        SirlPipsManager.instance = null;
        SirlPipsManager manager = SirlPipsManager.getInstance(new SirlPipsManager.Config(app).setAPIKey("k")
                .setLocationConfig(location.enableAutoTripStartStop(false).build()));
        manager.startLocationUpdates();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void fiveStoreMacsEnterStore12ThreeWeakFramesLeaveItUnknownMacsEnterNothing() throws Exception {
        SirlPipsManager manager = startManager(new LocationProviderConfig.Builder(ApplicationProvider.getApplicationContext()));
        manager.registerTripStateListener(new TripStateListener() {
            @Override
            public void onTripStarted(String tripId, MappedLocation location) {
                trips.add("start " + location.getNormId());
            }

            @Override
            public void onTripEnded(String tripId, MappedLocation location) {
                trips.add("end " + location.getNormId());
            }
        });

        // At -60 the five addresses are strong enough that a single frame, once the back end
        // answers, enters store 12, starts updating and starts a trip.
        advertise(-60, STORE_12);
        nextFrame();
        assertTrue(await(() -> manager.getCurrentMlid() != null));
        assertEquals(12, manager.getCurrentMlid().getNormId());
        assertTrue(manager.isUpdatingLocation());
        assertEquals("start 12", trips.get(0));

        // The store is asserted at the start of each pass, so two weak frames at -105 still keep
        // it and only the third leaves it. Leaving clears the current store, stops updates and
        // records "end 12".
        for (int frame = 1; frame <= 3; frame++) {
            assertEquals(12, manager.getCurrentMlid().getNormId());
            advertise(-105, STORE_12);
            nextFrame();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getCurrentMlid());
        assertFalse(manager.isUpdatingLocation());
        assertEquals("end 12", trips.get(trips.size() - 1));

        // Five addresses the back end does not know enter nothing and are blacklisted.
        SQLiteDatabase blacklist = BlacklistDatabase.getInstance(ApplicationProvider.getApplicationContext()).getReadableDatabase();
        advertise(-60, UNKNOWN);
        nextFrame();
        // Waits until all five unknown addresses are rows in macBlacklist.
        assertTrue(await(() -> DatabaseUtils.queryNumEntries(blacklist, "macBlacklist") == 5));
        // Advertising the blacklisted addresses again enters nothing, and the trip list still
        // holds only the start and end of store 12.
        advertise(-60, UNKNOWN);
        nextFrame();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getCurrentMlid());
        assertEquals(2, trips.size());
    }

    @Test
    public void aFailedMacLookupLeavesTheNextFrameToEnterTheStore() throws Exception {
        Path given = Paths.get("stubs/backend-data");
        Path data = folder.getRoot().toPath().resolve("data");
        // Files.walk lists a directory before its contents, and copying a directory makes an empty
        // one, so folders exist before their files are copied in.
        try (Stream<Path> files = Files.walk(given)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(given.relativize(file).toString()));
            }
        }
        // Writes "1" into the failures file for the first store-12 address in the copied data,
        // which the test relies on to make that address's first lookup fail.
        Files.write(data.resolve("macs/c0ffee120001.failures"), "1".getBytes());
        backend.stop();
        backend = startBackend(data.toString());
        SirlPipsManager manager = startManager(new LocationProviderConfig.Builder(ApplicationProvider.getApplicationContext()));

        advertise(-70, STORE_12);
        nextFrame();
        // A log under the MappedLocationListener tag is taken as the sign that the failed lookup
        // was handled, and no store has been entered yet.
        assertTrue(await(() -> !ShadowLog.getLogsForTag("MappedLocationListener").isEmpty()));
        assertNull(manager.getCurrentMlid());
        // The same addresses in the next frame enter the store, so one failed lookup neither
        // blacklists them nor blocks later lookups.
        advertise(-70, STORE_12);
        nextFrame();
        assertTrue(await(() -> manager.getCurrentMlid() != null));
    }
}
