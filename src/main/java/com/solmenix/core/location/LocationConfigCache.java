/*
 * Writes the plain parts of a LocationProviderConfig to the app's default SharedPreferences. These
 * are auto trip start/stop, the single store id, and the title, text and small icon read back out
 * of the built Notification. The class has no instances, and save is its only entry point.
 */
package com.solmenix.core.location;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Keeps a LocationProviderConfig's plain values in the default preferences, under the keys
 * SirlPipsManager.buildConfig reads back. Resolver, engine and filters are objects and are not
 * kept.
 */
public class LocationConfigCache {

    private LocationConfigCache() {
    }

    /**
     * A null config leaves the cache as it is.
     */
    public static void save(Context context, LocationProviderConfig config) {
        if (config == null) {
            return;
        }
        // All values go through one editor. apply commits them to memory at once and writes them
        // to disk in the background.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("com.solmenix.core.BACKGROUND_SCAN_ENABLED", config.autoTripStartStop);
        editor.putInt("com.solmenix.core.SINGLE_STORE_ID", config.singleStoreId);

        Notification notification = config.notification;
        // Nothing is ever removed here. A missing title or text, or an icon of 0, leaves any value
        // cached earlier under that key in place.
        if (notification != null) {
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (title != null) {
                editor.putString("com.solmenix.core.NOTIFICATION_CONTENT_TITLE", title.toString());
            }
            if (text != null) {
                editor.putString("com.solmenix.core.NOTIFICATION_CONTENT_TEXT", text.toString());
            }
            if (notification.icon != 0) {
                editor.putInt("com.solmenix.core.NOTIFICATION_SMALL_ICON_ID", notification.icon);
            }
        }
        editor.apply();
    }
}
