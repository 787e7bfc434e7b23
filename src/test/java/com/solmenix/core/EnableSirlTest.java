/*
 * Sends enableSIRL and reportSIRLEvent to the plugin through Cordova's PluginManager on a real
 * MainActivity, then checks the positions pushed to the page and the lines written to the trip
 * log. Each test starts with no manager singleton. Afterwards, updates are stopped, TripRecorder
 * is told the location was left and central settings are cleared, so no running updates or trip
 * state carry over into the next test.
 */
package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.jalvitia.dev.MainActivity;
import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.recording.TripRecorder;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** enableSIRL and reportSIRLEvent as the page calls them, through the plugin and SirlPipsManager. */
@RunWith(RobolectricTestRunner.class)
public class EnableSirlTest {
    /**
     * A JSON array whose one element is the payload, itself JSON written as a string: customer 7,
     * purchase 8, test mode on, store 12. The trip log later shows 7 as USER_ID and 8 as TRIP_ID.
     */
    private static final String ENABLE = "[\"{\\\"customer_id\\\":7,\\\"purchase_id\\\":8,\\\"api_key\\\":\\\"k\\\","
            + "\\\"test_mode\\\":true,\\\"sirl_store_id\\\":12}\"]";
    /**
     * Captures the two quoted numbers of an onSIRLPositionUpdate call, which the test treats as
     * the two coordinates of the position.
     */
    private static final Pattern UPDATE = Pattern.compile("onSIRLPositionUpdate\\(\"([-0-9.]+)\", \"([-0-9.]+)\"\\)");

    private CordovaWebView webView;

    @Before
    public void start() {
        // Cleared before the activity is built, so enableSIRL creates a new manager for this test.
        SirlPipsManager.instance = null;
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().fprPlugin.webView;
    }

    @After
    public void end() {
        if (SirlPipsManager.instance != null) {
            // Updates are stopped on the old instance before the field is nulled, while it is
            // still reachable.
            SirlPipsManager.instance.stopLocationUpdates();
        }
        TripRecorder.getInstance().leftLocation();
        CentrallyConfigured.updateSettings(null);
        SirlPipsManager.instance = null;
    }

    private void call(String action, String args) {
        // The arguments go in as the raw JSON text with callback id "cb"; the idle runs whatever
        // the call posted.
        webView.getPluginManager().exec("JalviTiaCordovaPlugin", action, "cb", args);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The different positions the page was last sent, looked at every second of the given span. */
    private List<double[]> updatesFor(int seconds) {
        // A LinkedHashSet keeps first-seen order and drops repeats, so a URL unchanged across
        // seconds counts once: URLs A, A, B, C over four seconds give three positions.
        // String.valueOf turns a null URL into "null", which the pattern does not match.
        Set<String> urls = new LinkedHashSet<>();
        for (int i = 0; i < seconds; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            urls.add(String.valueOf(Shadows.shadowOf((WebView) webView.getView()).getLastLoadedUrl()));
        }
        List<double[]> updates = new ArrayList<>();
        for (String url : urls) {
            Matcher m = UPDATE.matcher(url);
            if (m.find()) {
                updates.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
            }
        }
        return updates;
    }

    private void grantLocation() {
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void testModeSendsAPositionNear11_5_4_5EverySecond() {
        grantLocation();
        // Enabled twice; the updates are still expected, so a repeated enable must not stop them.
        call("enableSIRL", ENABLE);
        call("enableSIRL", ENABLE);

        List<double[]> updates = updatesFor(4);
        // At least three distinct positions in four seconds, each within 11 to 12 and 4 to 5,
        // while the manager is in store 12 and updating.
        assertTrue("updates: " + updates.size(), updates.size() >= 3);
        for (double[] p : updates) {
            assertTrue(String.format(Locale.US, "%f %f", p[0], p[1]), p[0] >= 11 && p[0] <= 12 && p[1] >= 4 && p[1] <= 5);
        }
        assertEquals(12, SirlPipsManager.getInstance().getCurrentMlid().getNormId());
        assertTrue(SirlPipsManager.getInstance().isUpdatingLocation());
    }

    @Test
    public void noUpdateWithoutLocationPermissionUntilItIsGranted() {
        call("enableSIRL", ENABLE);
        // Without permission, five seconds pass with nothing sent and the manager not updating;
        // granting later, with no second enable, starts updates within four seconds.
        assertTrue(updatesFor(5).isEmpty());
        assertFalse(SirlPipsManager.getInstance().isUpdatingLocation());

        grantLocation();
        assertFalse(updatesFor(4).isEmpty());
    }

    @Test
    public void reportedEventsReachTheTripLogWithTheCustomerAndPurchaseIds() throws Exception {
        // Taken before any call, so every ext line must carry a timestamp no earlier than this.
        long start = System.currentTimeMillis();
        grantLocation();
        call("enableSIRL", ENABLE);
        call("reportSIRLEvent", "[\"{\\\"event\\\":\\\"CODE_SCANNED\\\",\\\"data\\\":\\\"123\\\"}\"]");
        call("reportSIRLEvent", "[\"{\\\"event\\\":\\\"BASKET\\\",\\\"data\\\":\\\"3\\\"}\"]");

        // Exactly one trip log is expected in the data directory's trips folder.
        File[] logs = new File(Common.getDataDir(), "trips").listFiles();
        assertEquals(1, logs.length);
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(logs[0].toPath())) {
            // Splits each line at its first tab into timestamp and entry, keeping only entries
            // that begin with "ext" and a tab.
            String[] entry = line.split("\t", 2);
            if (entry[1].startsWith("ext\t")) {
                assertTrue(line, Long.parseLong(entry[0]) >= start);
                lines.add(entry[1]);
            }
        }
        assertTrue(lines.toString(), lines.contains("ext\tUSER_ID\t7"));
        assertTrue(lines.toString(), lines.contains("ext\tTRIP_ID\t8"));
        // CODE_SCANNED is logged as PRODUCT_COLLECTED with its data, while an event with any other
        // name is logged as CUSTOM followed by the name and the data.
        assertTrue(lines.toString(), lines.contains("ext\tPRODUCT_COLLECTED\t123"));
        assertTrue(lines.toString(), lines.contains("ext\tCUSTOM\tBASKET\t3"));
    }
}
