/*
 * Base for the Cordova plugin tests. start builds MainActivity through Robolectric, call runs a
 * plugin action with a callback that records every result, and await drives the main looper until
 * a result arrives. The activity field must be set by start before call, lastUrl or
 * answerPermissions is used, since all three read it. Permission requests are answered with
 * answerPermissions, which sends the result back into the activity.
 */
package com.jalvitia.shared;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvitia.dev.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity as the app starts, and calls the plugins as Cordova calls them. */
abstract class PluginTestBase {
    /**
     * Replaced by every start() call, so a test that starts twice works with the second activity
     * from then on.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start(Intent intent) {
        // setup() carries the activity through create, start and resume, so its plugins exist
        // before any call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The callback a call gets; keeps every result. */
    static class Reply extends CallbackContext {
        /**
         * Results are kept in order, and await returns the last one; a copy-on-write list lets
         * other threads add results while await reads the list.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Reply(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }

    /**
     * Each argument goes into the array as a string element, so JSON arguments reach the plugin as
     * text. The assertion fails if execute returns false. The single idle runs anything the action
     * posted to the main looper.
     */
    Reply call(CordovaPlugin plugin, String action, String... args) throws Exception {
        JSONArray array = new JSONArray();
        for (String arg : args) {
            array.put(arg);
        }
        Reply reply = new Reply(plugin.webView);
        assertTrue(plugin.execute(action, array, reply));
        idle();
        return reply;
    }

    /** Runs the main looper until the call was answered (some calls answer from other threads). */
    PluginResult await(Reply reply) throws Exception {
        // Polls for up to 5 seconds of wall-clock time, idling between sleeps so results posted to
        // the main looper by worker threads get delivered. The final idle flushes work queued
        // after the last check. With no result the call fails with "no reply"; with several
        // results, the latest one is returned.
        long end = System.currentTimeMillis() + 5000;
        while (reply.results.isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertFalse("no reply", reply.results.isEmpty());
        return reply.results.get(reply.results.size() - 1);
    }

    JSONObject awaitJson(Reply reply) throws Exception {
        // Fails if the message of the last result is not a JSON object.
        return new JSONObject(await(reply).getMessage());
    }

    void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    String lastUrl() {
        // Null when nothing has been loaded since the activity started or since the field was
        // cleared.
        return Shadows.shadowOf((WebView) activity.fprPlugin.webView.getView()).getLastLoadedUrl();
    }

    /**
     * Answers the activity's oldest unanswered permission request with the given grants, as the
     * system's permission screen does: its result goes back through the activity's own dispatch.
     */
    void answerPermissions(boolean... granted) {
        // The next activity started for a result is the permission screen, and its names extra
        // lists the permissions in the order requested, so granted[i] answers names[i]. Granted
        // names are also granted on the application, so later permission checks agree. 0 and -1
        // are PackageManager's granted and denied codes. Returning the result with RESULT_OK sends
        // it through the activity's dispatch to the requesting code.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[granted.length];
        for (int i = 0; i < granted.length; i++) {
            if (granted[i]) {
                Shadows.shadowOf(activity.getApplication()).grantPermissions(names[i]);
            }
            results[i] = granted[i] ? 0 : -1;
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }
}
