/*
 * Exercises FprGeolocationCordovaPlugin's getCurrentPosition and fetchPermissionsStatus through
 * PluginTestBase and reads their JSON replies. Each test sets up permissions and the shadow
 * LocationManager first: grants made directly, grants or denials given by answering the plugin's
 * own request, or a last known GPS fix.
 */
package com.jalvitia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** FprGeolocationCordovaPlugin's jobs as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class GeolocationJobsTest extends PluginTestBase {
    /**
     * Grants both permissions directly, so the plugin starts no request and answerPermissions is
     * not needed.
     */
    private void grantLocation() {
        Shadows.shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void getCurrentPositionRepliesTheFix() throws Exception {
        start();
        grantLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.36);
        fix.setLongitude(-71.06);
        fix.setAccuracy(5);
        // The fix is stamped with the current elapsed realtime, so it is as recent as possible
        // when the plugin reads it.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Set as the GPS provider's last known location; the reply carries its values with
        // precision "precise".
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        JSONObject reply = awaitJson(call(activity.fprGeolocationCordovaPlugin, "getCurrentPosition"));
        assertTrue(reply.getBoolean("success"));
        assertEquals(42.36, reply.getDouble("latitude"), 1e-9);
        assertEquals(-71.06, reply.getDouble("longitude"), 1e-9);
        assertEquals(5, reply.getDouble("accuracy_meters"), 1e-9);
        assertEquals("precise", reply.getString("precision"));
    }

    @Test
    public void withoutAFixTheReplyIsUnknown() throws Exception {
        start();
        grantLocation();
        // No fix is set, and 11 seconds of looper time pass before the reply is awaited, so the
        // plugin's delayed work has run by then.
        Reply reply = call(activity.fprGeolocationCordovaPlugin, "getCurrentPosition");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        JSONObject answer = awaitJson(reply);
        assertFalse(answer.getBoolean("success"));
        assertEquals("unknown", answer.getString("reason"));
    }

    @Test
    public void theUsersAnswerToTheRequestDecidesTheReply() throws Exception {
        start();
        Reply coarseOnly = call(activity.fprGeolocationCordovaPlugin, "getCurrentPosition");
        // The booleans answer the requested permissions in the order the plugin listed them; one
        // granted and one denied yields "improvable_permissions".
        answerPermissions(true, false);
        assertEquals("improvable_permissions", awaitJson(coarseOnly).getString("reason"));

        Reply none = call(activity.fprGeolocationCordovaPlugin, "getCurrentPosition");
        // Denying both yields "not_authorized".
        answerPermissions(false, false);
        assertEquals("not_authorized", awaitJson(none).getString("reason"));
    }

    @Test
    public void fetchPermissionsStatusFollowsFineLocation() throws Exception {
        start();
        // With nothing granted and no rationale the status is "undetermined"; a rationale for fine
        // location turns it to "denied"; granting both gives "granted", not improvable, with
        // "authorizedAlways" as the platform value.
        assertEquals("undetermined", awaitJson(call(activity.fprGeolocationCordovaPlugin, "fetchPermissionsStatus")).getString("status"));

        Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals("denied", awaitJson(call(activity.fprGeolocationCordovaPlugin, "fetchPermissionsStatus")).getString("status"));

        grantLocation();
        JSONObject granted = awaitJson(call(activity.fprGeolocationCordovaPlugin, "fetchPermissionsStatus"));
        assertEquals("granted", granted.getString("status"));
        assertFalse(granted.getBoolean("improvable"));
        assertEquals("authorizedAlways", granted.getString("platform_status_enum"));
    }
}
