/*
 * Runs the manager with its default positioning engine against a local back end, for three stores:
 * one whose node config is served normally, one whose config comes only after failures, and one
 * whose config is invalid. Each test enters its store through a resolver that reports entering
 * right away. It then sends simulated advertisements one round per second until a position reaches
 * the shared list. The back end starts before each test and stops after it, so node configs are
 * fetched fresh every time.
 */
package com.solmenix.core;

import static com.solmenix.core.BleStoreDetectionTest.advertise;
import static com.solmenix.core.BleStoreDetectionTest.startManager;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.test.core.app.ApplicationProvider;

import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.models.MappedLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendStandIn;

/**
 * SirlPipsManager with a store id (as enableSIRL with sirl_store_id sets it up) and the default
 * PIPS engine, against the back-end stand-in: store 12 as served, store 13 whose node config
 * answers errors three times first, store 14 whose node config is invalid.
 */
@RunWith(RobolectricTestRunner.class)
public class PipsEngineTest {
    private BackendStandIn backend;
    /**
     * Copy-on-write, so the test thread can read the size and the last entry while the listener
     * appends, whatever thread delivers updates.
     */
    private final List<Location> locations = new CopyOnWriteArrayList<>();

    @Before
    public void startBackend() {
        backend = BleStoreDetectionTest.startBackend(null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void startInStore(int storeId) {
        MappedLocation store = new MappedLocation(storeId);
        // Overrides detection so every call reports entering the given store at once, and no
        // beacon scan decides the store.
        MappedLocationResolver resolver = new MappedLocationResolver(ApplicationProvider.getApplicationContext()) {
            @Override
            public void determineMappedLocation(@NonNull MappedLocationResolveCallback complete) {
                complete.enteredLocation(store);
            }
        };
        SirlPipsManager manager = startManager(new LocationProviderConfig.Builder(ApplicationProvider.getApplicationContext())
                .useMappedLocationResolver(resolver));
        // Every reported location lands in locations, which nodesHeardWithin compares against the
        // size it started with.
        manager.registerLocationListener(locations::add);
    }

    /** Advertises the four nodes as heard from about (17, 2), each second until a new location comes. */
    private boolean nodesHeardWithin(int seconds) throws InterruptedException {
        int before = locations.size();
        // Stops early once one new location has arrived, so the rounds used are the seconds until
        // the first update.
        for (int second = 0; second < seconds && locations.size() == before; second++) {
            // Ten short real sleeps with looper idling give work on other threads, such as the
            // config download, time to post back before the next advertisements.
            for (int wait = 0; wait < 10; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            advertise(-86, "C0:FF:EE:12:10:01");
            advertise(-72, "C0:FF:EE:12:10:02");
            advertise(-87, "C0:FF:EE:12:10:03");
            advertise(-80, "C0:FF:EE:12:10:04");
            // Advances the main looper's clock by one second, so delays measured on it pass in
            // step with the rounds.
            shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        }
        return locations.size() > before;
    }

    @Test
    public void nodesNearestTheCornerAt20And0PutThePhoneInThatQuarter() throws Exception {
        startInStore(12);
        assertTrue(nodesHeardWithin(5));
        // The orchestrator's region lock lets the shown position move 2 m per update.
        nodesHeardWithin(3);
        // The second call's result is not checked; it only lets the region-locked position catch
        // up before the bounds are checked on the newest location.
        Location last = locations.get(locations.size() - 1);
        assertTrue(last.getX() > 10 && last.getX() <= 20);
        assertTrue(last.getY() >= 0 && last.getY() < 5);
    }

    @Test
    public void aBackEndFailingThreeTimesStillStartsTheEngine() throws Exception {
        startInStore(13);
        // Three retries, five seconds apart.
        assertFalse(nodesHeardWithin(10));
        // After ten silent rounds in the first call, the engine is expected to start within the
        // next ten.
        assertTrue(nodesHeardWithin(10));
    }

    @Test
    public void anInvalidNodeConfigStartsNothing() throws Exception {
        startInStore(14);
        assertFalse(nodesHeardWithin(8));
    }
}
