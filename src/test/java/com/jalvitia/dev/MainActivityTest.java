/*
 * Starts MainActivity through Robolectric and drives the Cordova plugin manager by hand. This
 * shows that both plugins are created and answer under their service names. Replies are read
 * straight from the web view's native-to-JS queue after the main looper is idled.
 */
package com.jalvitia.dev;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startCreatesBothPluginsAndTheBridgeReachesThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.fprPlugin);
        assertNotNull(activity.fprGeolocationCordovaPlugin);

        CordovaWebView webView = activity.fprPlugin.webView;
        // The queue is a private field of the web view, so reflection reaches it; its bridge mode
        // is set before any exec.
        Field field = webView.getClass().getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(webView);
        queue.setBridgeMode(0);

        webView.getPluginManager().exec("FprGeolocationCordovaPlugin", "fetchPermissionsStatus", "geo1", "[]");
        webView.getPluginManager().exec("JalviTiaCordovaPlugin", "setEnvironmentBanner", "fpr1", "[\"TEST\"]");
        // Plugin work may post to the main thread, and idling runs it so the replies are queued.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        String replies = queue.popAndEncode(false);
        // Each callback id is sought as a space-delimited token in the encoded replies, and the
        // geolocation permission reads "undetermined" before any request.
        assertTrue(replies, replies.contains(" geo1 ") && replies.contains("undetermined"));
        assertTrue(replies, replies.contains(" fpr1 "));
    }
}
