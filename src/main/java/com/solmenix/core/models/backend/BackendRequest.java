/*
 * Shares one daemon thread pool and one main-thread Handler for back-end work. inBackground and
 * onMain let package code run a blocking call off the main thread and post its answer back. get
 * and open perform the HTTP work themselves, so they must not run on the main thread, where
 * Android forbids network access.
 */
package com.solmenix.core.models.backend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.solmenix.core.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the positioning back end at {@link Common#serverBaseUrl}, carrying the cached API
 * key. Requests run on a background thread; answers are posted to the main thread.
 */
public final class BackendRequest {
    static final String PREF_API_KEY = "com.solmenix.core.models.internal.PREF_API_KEY";

    /**
     * A cached pool starts threads as needed and reuses idle ones. Daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SirlBackend");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BackendRequest() {
    }

    static void inBackground(Runnable task) {
        EXECUTOR.execute(task);
    }

    static void onMain(Runnable task) {
        MAIN.post(task);
    }

    /**
     * GETs the path and returns the body, or null when the back end has nothing there (404).
     * Any other answer than 200 is an IOException.
     */
    public static String get(Context context, String path) throws IOException {
        HttpURLConnection connection = open(context, new URL(Common.serverBaseUrl + path));
        try {
            // getResponseCode sends the request and blocks until the status arrives.
            int status = connection.getResponseCode();
            // Example: 404 gives null, 200 gives the body, and 500 gives an IOException naming the
            // path and the status.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + path + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Bytes are collected until end of stream and decoded once as UTF-8, so a
                // multi-byte character split across reads stays intact.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // The connection is disconnected on every path, including the 404 return and thrown
            // exceptions.
            connection.disconnect();
        }
    }

    /**
     * Opens a connection to a back-end URL with the API key the manager cached.
     */
    public static HttpURLConnection open(Context context, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading each get 10 s, so a stalled back end ends in an IOException
        // instead of holding a pool thread indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String apiKey = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_API_KEY, null);
        // Without a cached key, the request goes out with no X-Api-Key header.
        if (apiKey != null) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        return connection;
    }
}
