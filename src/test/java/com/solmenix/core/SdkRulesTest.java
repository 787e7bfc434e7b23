/*
 * Exercises the manager singleton on the main looper: settings cached across restarts, the
 * location filters, trip start and end with a log upload, and the service notification.
 * HandResolver and HandEngine replace store detection and positioning, so each test decides when a
 * store is entered or left and which positions come out. The static instance is cleared before and
 * after each test, with updates stopped and any trip ended, so getInstance builds a fresh manager.
 * A restart is simulated the same way, after which the manager rebuilds its config from what the
 * first start cached.
 */
package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.config.ConfigKey;
import com.solmenix.core.config.FeatureParameters;
import com.solmenix.core.listeners.TripStateListener;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.location.SirlLocationEngine;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.recording.TripRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendStandIn;

/** The rules the SDK's jobs rest on: settings cache and merge, filters, trips. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private Context context;

    /** Enters the store it is given, or leaves once told to. */
    static class HandResolver extends MappedLocationResolver {
        /**
         * Store reported on each poll; when it is null and leave is false, the answer is
         * noNewLocation.
         */
        MappedLocation answer;
        /**
         * Checked first, so setting it ends the stay even while answer is still set.
         */
        boolean leave;

        HandResolver(Context context) {
            super(context);
        }

        @Override
        public void determineMappedLocation(MappedLocationResolveCallback callback) {
            if (leave) {
                callback.leftLocation();
            } else if (answer != null) {
                callback.enteredLocation(answer);
            } else {
                callback.noNewLocation();
            }
        }
    }

    /** Reports the locations the test pushes. */
    static class HandEngine extends SirlLocationEngine {
        /**
         * Passes a location with an x speed into the engine's update path, as if the engine had
         * computed it.
         */
        void push(double x, double y, double xSpd) {
            update(new Location.Builder().setX(x).setY(y).setXSpd(xSpd).build());
        }

        /**
         * Polling does nothing, so the only locations are the ones tests push.
         */
        @Override public void startPolling() { }
        @Override public void stopPolling() { }
        /**
         * This version string is the engine name the uploaded trip log carries.
         */
        @Override public String getEngineVersion() { return "HAND_ENGINE"; }
        @Override public void initializeForMappedLocation(MappedLocation mappedLocation) { }
    }

    @Before
    public void start() {
        context = ApplicationProvider.getApplicationContext();
        // Cleared so getInstance builds a new manager instead of returning one from an earlier
        // test.
        SirlPipsManager.instance = null;
    }

    @After
    public void end() {
        if (SirlPipsManager.instance != null) {
            // Updates stop before the instance reference is dropped, so no running manager is left
            // behind.
            SirlPipsManager.instance.stopLocationUpdates();
        }
        // Ends any open trip, so the next test starts without one.
        TripRecorder.getInstance().leftLocation();
        CentrallyConfigured.updateSettings(null);
        SirlPipsManager.instance = null;
        // Removes the server override set by the feature test, so later managers use their
        // configured address.
        System.clearProperty("locora.server");
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock without real waiting and runs whatever falls due in
        // that span.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private SirlPipsManager startManager(HandResolver resolver, HandEngine engine, LocationFilters filters) {
        // Location permissions are granted before the start, as the orchestrator needs them to
        // run.
        Shadows.shadowOf((Application) context)
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Automatic trips are off, so trips start and end only from the resolver's answers.
        LocationProviderConfig.Builder builder = new LocationProviderConfig.Builder(context)
                .enableAutoTripStartStop(false).useMappedLocationResolver(resolver).useLocationEngine(engine);
        // Null keeps the builder's default filters, which predict and lock to a region.
        if (filters != null) {
            builder.useLocationFilters(filters);
        }
        SirlPipsManager manager = SirlPipsManager.getInstance(
                new SirlPipsManager.Config(context).setAPIKey("k").setLocationConfig(builder.build()));
        manager.startLocationUpdates();
        // One looper second lets work posted at start-up run before the test continues.
        idle(1);
        return manager;
    }

    private static List<String> tripLog() throws Exception {
        File[] logs = new File(Common.getDataDir(), "trips").listFiles();
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath());
        // The execution log's entries without their leading timestamp
        lines.replaceAll(line -> line.replaceFirst("^\\d+\t", ""));
        // A stored line such as "123\te\terror line" comes back as "e\terror line".
        return lines;
    }

    @Test
    public void featureParametersAreCachedAndMergedWithPassedOnes() throws Exception {
        SirlPipsManager.Config config = new SirlPipsManager.Config(context).setAPIKey("k");
        // Only DEBUG is turned off here, and the later start must read this value back from the
        // cache.
        config.featureParameters = new FeatureParameters().addSetting(ConfigKey.EXECUTION_LOG_DEBUG, false);
        SirlPipsManager first = SirlPipsManager.getInstance(config);
        String uuid = first.getInstallationUuid();

        // A new start reads the cached DEBUG off back; the passed INFO off merges with it.
        CentrallyConfigured.updateSettings(null);
        SirlPipsManager.instance = null;
        // Set before getInstance so the rebuilt manager picks it up; end() clears it again.
        System.setProperty("locora.server", "http://127.0.0.1:9");
        SirlPipsManager manager = SirlPipsManager.getInstance(context);
        SirlPipsManager.Config passed = new SirlPipsManager.Config(context);
        passed.featureParameters = new FeatureParameters().addSetting(ConfigKey.EXECUTION_LOG_INFO, false);
        // The passed settings add to the cached ones rather than replacing them, as the log checks
        // below show.
        manager.reconfigure(passed, false);

        // Entering a store starts a trip, and the recorder's messages then go into that trip's log
        // file.
        TripRecorder.getInstance().enteredLocation(new MappedLocation(12));
        ExecLogRecorder.getInstance().reportInfoMessage("info line");
        ExecLogRecorder.getInstance().reportDebugMessage("debug line");
        ExecLogRecorder.getInstance().reportErrorMessage("error line");
        List<String> log = tripLog();
        // Info and debug lines are both missing, so the cached DEBUG off and the passed INFO off
        // took effect together, while error lines are still written.
        assertFalse(log.toString(), log.contains("i\tinfo line") || log.contains("d\tdebug line"));
        assertTrue(log.toString(), log.contains("e\terror line"));

        // The run's server setting survives the default address the cached config carries.
        assertEquals("http://127.0.0.1:9", manager.getServerUrl());
        // The installation id persists across the restart.
        assertEquals(uuid, manager.getInstallationUuid());
        manager.setMapTTL(0);
        // After setMapTTL(0) the TTL reads 10080 minutes, one week, not zero.
        assertEquals(60 * 24 * 7, Common.mapTtlMinutes);
        manager.clearCache();
        // clearCache removes the stored feature parameter keys from the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .contains("com.solmenix.core.config.FEATURE_PARAMETER_KEYS"));
    }

    @Test
    public void defaultFiltersPredictAndLockToRegionWhileTestFiltersPassLocationsAsTheyAre() {
        HandResolver resolver = new HandResolver(context);
        resolver.answer = new MappedLocation(12);
        HandEngine engine = new HandEngine();
        SirlPipsManager manager = startManager(resolver, engine, null);

        engine.push(5, 5, 1);
        // Prediction adds the x speed: 5 + 1 = 6.
        assertEquals(6, manager.getCurrentLocation().getX(), 1e-9);
        engine.push(15, 5, 0);
        // The jump from 6 to 15 is capped at 2 m, so the shown x is 6 + 2 = 8 while the raw
        // location keeps 15.
        assertEquals(8, manager.getCurrentLocation().getX(), 1e-9);
        assertEquals(15, manager.getCurrentRawLocation().getX(), 1e-9);

        // A second start with both filters off; the listener and augmenter are then added through
        // the first manager reference.
        startManager(resolver, engine, new LocationFilters.Builder().shouldLockToRegion(false).shouldPredict(false).build());
        List<Location> heard = new ArrayList<>();
        manager.registerLocationListener(heard::add);
        // The augmenter moves every location 1 up in y, which shows augmenters still run with
        // filters off.
        manager.addLocationAugmenter(location -> new Location(location.getX(), location.getY() + 1, 0));
        engine.push(15, 5, 1);
        // There is no prediction despite speed 1, so x stays 15, and y is 5 + 1 = 6 from the
        // augmenter.
        assertEquals(15, heard.get(0).getX(), 1e-9);
        assertEquals(6, heard.get(0).getY(), 1e-9);
    }

    @Test
    public void aTripStartsOnEnteringAndEndsOnLeavingTheStore() throws Exception {
        List<String> events = new ArrayList<>();
        HandResolver resolver = new HandResolver(context);
        HandEngine engine = new HandEngine();
        SirlPipsManager manager = startManager(resolver, engine, null);
        manager.registerTripStateListener(new TripStateListener() {
            @Override public void onTripStarted(String tripId, MappedLocation location) { events.add(tripId); }
            @Override public void onTripEnded(String tripId, MappedLocation location) { events.add("end " + tripId); }
        });
        // With no answer yet the resolver reports noNewLocation, so no trip has started.
        assertTrue(events.isEmpty());

        resolver.answer = new MappedLocation(12);
        // Two looper seconds give the resolver a poll that reports entering, which starts the
        // trip; its id is the first event.
        idle(2);
        assertEquals(1, events.size());
        assertTrue(manager.isUpdatingLocation());
        // Gives the trip log a raw location to carry into the upload.
        engine.push(3, 4, 0);

        BackendStandIn backend = BackendStandIn.start();
        try {
            Common.setServerBaseUrl(backend.url());
            manager.initiatePartialLogUpload();
            String path = "/logs/" + events.get(0) + "/partial";
            // Polls for up to 50 × 100 ms, five seconds of real time, because the upload does not
            // complete on the main looper.
            for (int i = 0; i < 50 && backend.received(path).isEmpty(); i++) {
                Thread.sleep(100);
            }
            String uploaded = backend.received(path).get(0);
            // The upload carries the engine version and the raw position written with four
            // decimals, 3 and 4 as 3.0000 and 4.0000.
            assertTrue(uploaded, uploaded.contains("engine\tHAND_ENGINE") && uploaded.contains("location\traw\t3.0000\t4.0000"));
        } finally {
            backend.stop();
        }

        resolver.leave = true;
        // On the next poll the resolver reports leaving, which ends the trip and stops location
        // updates.
        idle(1);
        assertEquals("end " + events.get(0), events.get(1));
        assertFalse(manager.isUpdatingLocation());
        List<String> log = tripLog();
        // The trip's end is the last entry of its log.
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).startsWith("trip\tEND\t" + events.get(0)));
    }

    @Test
    public void theCachedServiceNotificationShowsWhileTheOrchestratorRunsWithAutoTrips() {
        Notification notification = new NotificationCompat.Builder(context, "c").setContentTitle("Shop")
                .setContentText("Open the app").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        LocationProviderConfig config = new LocationProviderConfig.Builder(context)
                .useMappedLocationResolver(new HandResolver(context)).useLocationEngine(new HandEngine())
                .useServiceNotification(notification).build();
        // This start only stores the config with its notification; the manager is discarded next.
        SirlPipsManager.getInstance(new SirlPipsManager.Config(context).setAPIKey("k").setLocationConfig(config));

        // A new start builds its config from the cache; with location granted the orchestrator runs.
        SirlPipsManager.instance = null;
        Shadows.shadowOf((Application) context)
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Built from the cache, with no config passed in.
        SirlPipsManager manager = SirlPipsManager.getInstance(context);
        ShadowNotificationManager shown = Shadows.shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The cached notification is shown as soon as the manager starts, with its title intact.
        assertEquals(1, shown.size());
        assertEquals("Shop", shown.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Apps that target Android 12 or later may only make immutable or mutable pending intents.
        assertTrue(Shadows.shadowOf(shown.getAllNotifications().get(0).contentIntent).isImmutable());

        manager.stopLocationUpdates();
        // Stopping updates removes the notification.
        assertEquals(0, shown.size());
    }
}
