/*
 * Exercises the app shell's plugin actions end to end in Robolectric. Each test starts the
 * activity through PluginTestBase, calls an action and waits for its result. It then checks the
 * replies, stored data, loaded URLs, started activities or delivered error reports. Several checks
 * clear the shadow web view's last URL first, so a later null proves nothing more was loaded.
 */
package com.jalvitia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.room.Room;

import com.bugsnag.android.Bugsnag;
import com.onetrust.otpublisherssdk.PreferenceCenterActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.bugsnag.ReportReceiver;

/** The app shell's jobs through JalviTiaCordovaPlugin. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends PluginTestBase {
    /**
     * Settings.AppBootRestartTimer is static, so it is reset after each test to keep the timer
     * test from affecting the others.
     */
    @After
    public void noRestartTimer() {
        Settings.AppBootRestartTimer = 0;
    }

    @Test
    public void getEnvironmentRepliesTheEnvironmentAndCopiesLegacyStorageOnce() throws Exception {
        start();
        // The first call with legacy storage seeds the data store with a and b. The reply also
        // reports camera permission, the mlkit scanner, the package name as app id and a
        // performance block.
        JSONObject env = awaitJson(call(activity.fprPlugin, "getEnvironment", "{\"legacy_local_storage\": {\"a\": \"1\", \"b\": \"2\"}}"));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", env.getJSONObject("data_store").toString());
        assertEquals("android_camera_undetermined", env.getJSONObject("permissions").getString("camera"));
        assertEquals("mlkit", env.getJSONArray("scanners").getString(0));
        assertEquals(activity.getPackageName(), env.getString("app_id"));
        assertTrue(env.getJSONObject("performance").has("is_slow"));

        // A filled table ignores later legacy storage
        env = awaitJson(call(activity.fprPlugin, "getEnvironment", "{\"legacy_local_storage\": {\"c\": \"3\"}}"));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", env.getJSONObject("data_store").toString());
    }

    @Test
    public void setPreferencesReplacesAnExistingKeyAndAddsNewOnes() throws Exception {
        start();
        // Seeds a and b through the legacy copy, so setPreferences has an existing key to replace.
        awaitJson(call(activity.fprPlugin, "getEnvironment", "{\"legacy_local_storage\": {\"a\": \"1\", \"b\": \"2\"}}"));
        // Updates a to 9 and adds d, so the store should hold a=9, b=2, d=4.
        PluginResult set = await(call(activity.fprPlugin, "setPreferences",
                "{\"updates\": [{\"key\": \"a\", \"value\": \"9\"}, {\"key\": \"d\", \"value\": \"4\"}]}"));
        assertEquals(PluginResult.Status.OK.ordinal(), set.getStatus());

        JSONObject store = awaitJson(call(activity.fprPlugin, "getEnvironment", "{}")).getJSONObject("data_store");
        assertEquals("{\"a\":\"9\",\"b\":\"2\",\"d\":\"4\"}", store.toString());
        // Replaced, not doubled: the table holds one row a key
        AppDatabase db = Room.databaseBuilder(activity, AppDatabase.class, "fpr-app-database").allowMainThreadQueries().build();
        assertEquals(3, db.preferenceDao().getCount());
        db.close();
    }

    @Test
    public void aLaunchDeepLinkIsReplayedOnceAfterTheFirstEnvironment() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fprcheckout://cart?id=42"));
        // The manifest leads a link of the app's scheme to MainActivity
        assertEquals(com.jalvitia.dev.MainActivity.class.getName(),
                link.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        start(link);
        awaitJson(call(activity.fprPlugin, "getEnvironment", "{}"));
        // The replay is posted to the main thread after the reply, from the reply's own thread
        for (long end = System.currentTimeMillis() + 5000; !String.valueOf(lastUrl()).contains("handleOpenURL")
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        // The link reaches the page URL-encoded inside a handleOpenURL call.
        assertEquals("javascript:handleOpenURL('fprcheckout%3A%2F%2Fcart%3Fid%3D42');", lastUrl());

        // Clears the shadow's last URL, so a null after the next getEnvironment proves the link is
        // not replayed again.
        ReflectionHelpers.setField(Shadows.shadowOf((WebView) activity.fprPlugin.webView.getView()), "lastUrl", null);
        awaitJson(call(activity.fprPlugin, "getEnvironment", "{}"));
        assertNull(lastUrl());
    }

    @Test
    public void setEnvironmentBannerShowsRedTextOverTheWebView() throws Exception {
        start();
        // The banner is expected as the last child added to the web view's parent.
        await(call(activity.fprPlugin, "setEnvironmentBanner", "STAGING"));
        ViewGroup parent = (ViewGroup) activity.fprPlugin.webView.getView().getParent();
        TextView banner = (TextView) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals("STAGING", banner.getText().toString());
        assertEquals(Color.RED, banner.getCurrentTextColor());
    }

    @Test
    public void theRestartTimerReloadsThePageUntilCancelled() throws Exception {
        // Set so that a reload comes within the test's 1300 ms wait.
        Settings.AppBootRestartTimer = 1;
        start();
        // The URL loaded at start is the page the timer must load again.
        String page = lastUrl();
        ReflectionHelpers.setField(Shadows.shadowOf((WebView) activity.fprPlugin.webView.getView()), "lastUrl", null);
        Thread.sleep(1300);
        idle();
        assertEquals(page, lastUrl());

        // After cancelling, the same wait must pass with nothing loaded.
        await(call(activity.fprPlugin, "cancelAppRestartTimer"));
        ReflectionHelpers.setField(Shadows.shadowOf((WebView) activity.fprPlugin.webView.getView()), "lastUrl", null);
        Thread.sleep(1300);
        idle();
        assertNull(lastUrl());
    }

    @Test
    public void resumeNotifiesThePageUnlessLocationPermissionsAreBeingAsked() throws Exception {
        start();
        // A plain pause and resume calls the page's resume hook, guarded so that nothing happens
        // if the page does not define it.
        controller.pause().resume();
        assertEquals("javascript:if(window.FPR_ANDROID_APP_RESUME) { window.FPR_ANDROID_APP_RESUME() }", lastUrl());

        // getCurrentPosition is not awaited, so its permission request is still open at the next
        // resume.
        call(activity.fprGeolocationCordovaPlugin, "getCurrentPosition");
        ReflectionHelpers.setField(Shadows.shadowOf((WebView) activity.fprPlugin.webView.getView()), "lastUrl", null);
        controller.pause().resume();
        assertNull(lastUrl());
    }

    @Test
    public void bugsnagReportsReachTheReceiverWithUserAndCustomMetadata() throws Exception {
        // Reports are counted before the test, so only the ones this test sends are awaited on the
        // local receiver.
        ReportReceiver receiver = ReportReceiver.start(9797);
        int before = receiver.reports().size();
        // A start is a new process here: Bugsnag starts anew, and the platform announces its network
        ReflectionHelpers.setStaticField(Bugsnag.class, "client", null);
        start();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network callback registered during start receives the active network.
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }
        // Metadata set here must be merged into the later report, so store 12 appears beside the
        // notify call's own k.
        await(call(activity.fprPlugin, "nativeBugsnagUpdateMetadata", "{\"metadata\": {\"store\": \"12\"}}"));
        await(call(activity.fprPlugin, "nativeBugsnagNotify",
                "{\"errorName\": \"E1\", \"description\": \"d\", \"metadata\": {\"customer_id\": 42, \"k\": \"v\"}}"));

        // Waits up to 10000 ms for one new report and checks the newest.
        List<ReportReceiver.Report> reports = receiver.awaitReports(before + 1, 10000);
        ReportReceiver.Report report = reports.get(reports.size() - 1);
        // The message joins errorName and description with ": ", and the numeric customer_id
        // becomes the user id "42".
        assertEquals("E1: d", report.message);
        assertEquals("42", report.userId);
        assertEquals("v", report.custom.get("k"));
        assertEquals("12", report.custom.get("store"));
    }

    @Test
    public void openOneTrustOpensThePreferenceCentreForTheBannerAndWhenForced() throws Exception {
        start();
        // With force false the preference centre still opens, here for the consent banner.
        await(call(activity.fprPlugin, "openOneTrust", "{\"application_id\": \"app-1\", \"force\": false}"));
        Intent banner = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceCenterActivity.class.getName(), banner.getComponent().getClassName());

        // The forced call is not awaited; only the started intent is checked.
        call(activity.fprPlugin, "openOneTrust", "{\"application_id\": \"app-1\", \"force\": true}");
        Intent forced = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceCenterActivity.class.getName(), forced.getComponent().getClassName());
    }
}
