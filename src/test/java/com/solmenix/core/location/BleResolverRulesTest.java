/*
 * Checks how store detection decides from BLE advertisements. BleMlResolver is asked one frame at
 * a time, and MappedLocationResolver2 gets scan results directly for the majority vote. Each test
 * has its own back end and a started resolver, both stopped afterwards. The callback turns every
 * answer into a string. This lets frame() tell an answer given during the call from one that comes
 * later, which await then waits for.
 */
package com.solmenix.core.location;

import static com.solmenix.core.BleStoreDetectionTest.STORE_12;
import static com.solmenix.core.BleStoreDetectionTest.UNKNOWN;
import static com.solmenix.core.BleStoreDetectionTest.advertise;
import static com.solmenix.core.BleStoreDetectionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.solmenix.core.BleStoreDetectionTest;
import com.solmenix.core.MappedLocationResolver2;
import com.solmenix.core.models.Beacon;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.MappedLocationConfig;
import com.solmenix.core.models.internal.BlacklistDatabase;
import com.solmenix.core.models.internal.ConfigCache;
import com.solmenix.core.sensors.BleScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import stubs.backend.BackendStandIn;

/**
 * The rules BleMlResolver and MappedLocationResolver2 decide by: the blacklist, its ageing, the
 * leave count and the majority vote.
 */
@RunWith(RobolectricTestRunner.class)
public class BleResolverRulesTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Answers in arrival order, such as "entered 12", "none" or "left".
     */
    private final List<String> answers = new ArrayList<>();
    private final MappedLocationResolveCallback callback = new MappedLocationResolveCallback() {
        @Override
        public void enteredLocation(MappedLocation location) {
            answers.add("entered " + location.getNormId());
        }

        @Override
        public void noNewLocation() {
            answers.add("none");
        }

        @Override
        public void leftLocation() {
            answers.add("left");
        }
    };
    private BackendStandIn backend;
    private BleMlResolver resolver;

    @Before
    public void setUp() {
        backend = BleStoreDetectionTest.startBackend(null);
        resolver = new BleMlResolver(context);
        // Started here and stopped in tearDown; the null-entry test stops it early to replace the
        // scanner.
        resolver.startPolling();
    }

    @After
    public void tearDown() {
        resolver.stopPolling();
        backend.stop();
    }

    private String frame(int rssi, String... macs) {
        advertise(rssi, macs);
        // The size before the call tells whether the callback ran during it.
        int before = answers.size();
        resolver.determineMappedLocation(callback);
        // "pending" means no answer came during the call, and a later one may still arrive for
        // await.
        return answers.size() > before ? answers.get(answers.size() - 1) : "pending";
    }

    @Test
    public void blacklistRowsCountForSevenDays() throws Exception {
        SQLiteDatabase db = BlacklistDatabase.getInstance(context).getWritableDatabase();
        for (String mac : STORE_12) {
            ContentValues row = new ContentValues();
            row.put("mac", mac);
            // Rows go straight into the table, one per store-12 address, with ml_id -1 and
            // time_millis in milliseconds.
            row.put("ml_id", -1);
            // Six days old, 6 × 86,400,000 = 518,400,000 ms, still inside seven days, so the frame
            // is answered "none" at once.
            row.put("time_millis", System.currentTimeMillis() - 6 * 86400000L);
            db.insert("macBlacklist", null, row);
        }
        assertEquals("none", frame(-60, STORE_12));

        ContentValues aged = new ContentValues();
        aged.put("time_millis", System.currentTimeMillis() - 8 * 86400000L);
        // With no selection every row becomes eight days old, past seven, so none counts and the
        // frame goes on without an immediate answer.
        db.update("macBlacklist", aged, null, null);
        assertEquals("pending", frame(-60, STORE_12));
        assertTrue(await(() -> answers.contains("entered 12")));
    }

    @Test
    public void blacklistingAgainKeepsOneRowWithTheNewTime() throws Exception {
        BlacklistDatabase blacklist = BlacklistDatabase.getInstance(context);
        SQLiteDatabase db = blacklist.getWritableDatabase();
        blacklist.addAddresses(Collections.singletonList(UNKNOWN[0]), -1);
        ContentValues aged = new ContentValues();
        // The single row is aged to eight days before the address is added twice more.
        aged.put("time_millis", System.currentTimeMillis() - 8 * 86400000L);
        db.update("macBlacklist", aged, null, null);
        blacklist.addAddresses(Collections.singletonList(UNKNOWN[0]), -1);
        blacklist.addAddresses(Collections.singletonList(UNKNOWN[0]), -1);

        // The frame ages nothing out, and one blacklisted address of six leaves it to the vote.
        assertEquals("pending", frame(-60, UNKNOWN[0], STORE_12[0], STORE_12[1], STORE_12[2], STORE_12[3], STORE_12[4]));
        // Adding the address again updated the existing row instead of inserting one, so exactly
        // one row remains.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "macBlacklist"));
        assertTrue(await(() -> answers.contains("entered 12")));
    }

    @Test
    public void aNullEntryInAFrameIsSkipped() throws Exception {
        LinkedList<BleScanResult> frame = new LinkedList<>();
        // A null comes before the store-12 results, and the store must still be recognised.
        frame.add(null);
        for (String mac : STORE_12) {
            frame.add(new BleScanResult(mac, -60, BleScanResult.TYPE_BLE, 0, 0, null, 0));
        }
        // Polling stops, then the scanner is replaced by one that returns the fixed frame from
        // both of its readers.
        resolver.stopPolling();
        resolver.scanner = new BleScanner(context) {
            @Override
            public synchronized LinkedList<BleScanResult> getScanResults() {
                return frame;
            }

            @Override
            synchronized LinkedList<BleScanResult> getLastFrame() {
                return frame;
            }
        };
        resolver.determineMappedLocation(callback);
        assertTrue(await(() -> answers.contains("entered 12")));
    }

    @Test
    public void leavingTakesThreeWeakFramesInARow() {
        // Starts as if already in store 12, so weak frames count toward leaving.
        resolver.mCurrentMappedLocation = new MappedLocation(12);
        // Each -105 frame counts as weak, yet the first two still answer "none".
        assertEquals("none", frame(-105, STORE_12));
        assertEquals("none", frame(-105, STORE_12));
        // A frame above -100 breaks the streak.
        assertEquals("none", frame(-90, STORE_12[0]));
        assertEquals("none", frame(-105, STORE_12));
        assertEquals("none", frame(-105, STORE_12));
        // Only the third weak frame in a row after the break answers "left".
        assertEquals("left", frame(-105, STORE_12));
    }

    @Test
    public void aStoreNeedsMoreThanHalfOfTheCollectedMacs() throws Exception {
        ConfigCache cache = ConfigCache.getInstance(context);
        // Each cache entry maps one address to a store config listing its beacons: three addresses
        // for store 12 and two for store 77.
        cache.putConfig(STORE_12[0], new MappedLocationConfig(12, beacons(STORE_12[0], STORE_12[1], STORE_12[2])));
        cache.putConfig("AB:00:00:00:00:01", new MappedLocationConfig(77, beacons("AB:00:00:00:00:01", "AB:00:00:00:00:02")));

        // Three of five vote for store 12.
        vote(STORE_12[0], STORE_12[1], STORE_12[2], UNKNOWN[0], UNKNOWN[1]);
        assertTrue(await(() -> answers.contains("entered 12")));

        // Two of five are not enough for store 77; the other three are unknown to the back end.
        answers.clear();
        vote("AB:00:00:00:00:01", "AB:00:00:00:00:02", UNKNOWN[2], UNKNOWN[3], UNKNOWN[4]);
        assertTrue(await(() -> answers.contains("none")));
        assertFalse(answers.toString().contains("entered"));
    }

    private void vote(String... macs) {
        // A new resolver for each vote, so nothing collected for one vote carries into the next.
        MappedLocationResolver2 resolver2 = new MappedLocationResolver2(context);
        resolver2.setCallback(callback);
        List<BleScanResult> results = new ArrayList<>();
        for (String mac : macs) {
            // Every address has the same RSSI, so only the count of addresses decides.
            results.add(new BleScanResult(mac, -60, BleScanResult.TYPE_BLE, 0, 0, null, 0));
        }
        resolver2.onSensorsScanned(results);
    }

    private static Beacon[] beacons(String... macs) {
        Beacon[] beacons = new Beacon[macs.length];
        for (int i = 0; i < macs.length; i++) {
            beacons[i] = new Beacon(macs[i]);
        }
        return beacons;
    }
}
