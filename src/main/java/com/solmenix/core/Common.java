/*
 * Holds SDK-wide static state: the back end address, the lifetime of cached maps, a marker
 * animation flag and the application context. Until init runs, prepare does nothing and getDataDir
 * returns null. The address starts from the system property or the default and can be replaced
 * through setServerBaseUrl.
 */
package com.solmenix.core;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Settings and state shared by the whole SDK: the positioning back end's address, how long
 * cached maps stay valid, and the folder the SDK keeps its files in.
 */
public class Common {

    /**
     * The back end's address when nothing else is set. A run may point the SDK elsewhere (for
     * example at a server on this machine) with the system property "locora.server"; that value
     * then stands wherever this default would be used.
     */
    public static final String DEFAULT_SERVER_URL = "https://api.locora.example";

    /**
     * Minutes a cached map stays valid. SirlPipsManager loads it from preferences (one week when
     * unset or 0 or less).
     */
    public static int mapTtlMinutes = 60 * 24 * 7;

    /**
     * Read once when the class loads; a property set later is seen only through setServerBaseUrl.
     */
    public static String serverBaseUrl = defaultServerUrl();

    /**
     * When true, the map animates the user marker across a big position change instead of
     * jumping.
     */
    public static boolean sShouldSmoothBigChanges = true;

    private static Context sContext;

    private Common() {
    }

    private static String defaultServerUrl() {
        return System.getProperty("locora.server", DEFAULT_SERVER_URL);
    }

    public static void init(Context context) {
        // Only the application context is kept, so this field holds no activity.
        sContext = context.getApplicationContext();
    }

    /**
     * Makes sure the SDK's own folder exists. init must have run first.
     */
    public static void prepare() {
        File dir = getDataDir();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(Common.class.getSimpleName(), "Unable to create " + dir);
        }
    }

    /**
     * The folder the SDK keeps its files in (trip logs), or null before init.
     */
    public static File getDataDir() {
        if (sContext == null) {
            return null;
        }
        return new File(sContext.getFilesDir(), "locora");
    }

    /**
     * The built-in default address is read as "the default", so a run's locora.server setting
     * survives a config that carries only the default.
     */
    public static void setServerBaseUrl(String url) {
        // Example: with the property set, passing the default stores the property's value and any
        // other text is stored as given; a null url is stored as null.
        serverBaseUrl = DEFAULT_SERVER_URL.equals(url) ? defaultServerUrl() : url;
    }
}
