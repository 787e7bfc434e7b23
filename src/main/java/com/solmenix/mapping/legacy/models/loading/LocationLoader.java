package com.solmenix.mapping.legacy.models.loading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.solmenix.core.Common;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.mapping.legacy.LocationLoadListener;
import com.solmenix.mapping.legacy.models.SirlMapParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a location's map parameters from the back end (GET locations/{id}/map) on a worker
 * thread and hands them to the listener on the main thread.
 */
public class LocationLoader {
    private static final String PREF_API_KEY = "com.solmenix.core.models.internal.PREF_API_KEY";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public LocationLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public void load(final MappedLocation ml, final LocationLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SirlMapParams params = null;
                try {
                    URL url = new URL(Common.serverBaseUrl + "/locations/" + ml.getNormId() + "/map");
                    String body = new String(readAll(open(mContext, url)), StandardCharsets.UTF_8);
                    params = parse(new JSONObject(body), url);
                } catch (IOException | JSONException e) {
                    Log.e("LocationLoader", "Unable to load map parameters: " + e);
                }
                final SirlMapParams loaded = params;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            listener.onLocationLoaded(loaded);
                        } else {
                            listener.onLocationLoadFailed();
                        }
                    }
                });
            }
        }, "LocationLoader").start();
    }

    /**
     * The tiles URL may be relative to the map's own URL, e.g. "tiles.zip".
     */
    static SirlMapParams parse(JSONObject json, URL source) throws JSONException, IOException {
        JSONObject map = json.getJSONObject("mapParam");
        SirlMapParams.MapParam mapParam = new SirlMapParams.MapParam(
                map.getInt("pixelWidth"), map.getInt("pixelHeight"),
                map.getDouble("xMin"), map.getDouble("xMax"),
                map.getDouble("yMin"), map.getDouble("yMax"));
        String tilesUrl = new URL(source, json.getString("tilesUrl")).toString();
        return new SirlMapParams(json.getInt("mapId"), tilesUrl, mapParam);
    }

    /**
     * Opens a back-end URL with the API key the manager cached. Anything but 200 is an IOException.
     */
    public static InputStream open(Context context, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String apiKey = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_API_KEY, null);
        if (apiKey != null) {
            connection.setRequestProperty("X-Api-Key", apiKey);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
