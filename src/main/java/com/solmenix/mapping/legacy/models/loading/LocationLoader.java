/*
 * Runs one map-parameter request per load call on a new thread and parses the JSON into
 * SirlMapParams. It always posts exactly one outcome to the main thread: onLocationLoaded or
 * onLocationLoadFailed.
 */
package com.solmenix.mapping.legacy.models.loading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.BackendRequest;
import com.solmenix.mapping.legacy.LocationLoadListener;
import com.solmenix.mapping.legacy.models.SirlMapParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

/**
 * Fetches a location's map parameters from the back end (GET locations/{id}/map) on a worker
 * thread and hands them to the listener on the main thread.
 */
public class LocationLoader {
    private final Context mContext;
    /**
     * Bound to the main looper, so listener calls run on the UI thread whatever thread load was
     * called from.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public LocationLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public void load(final MappedLocation ml, final LocationLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null on a null body or on any IO or JSON error, and null selects the
                // failure callback.
                SirlMapParams params = null;
                try {
                    String path = "/locations/" + ml.getNormId() + "/map";
                    String body = BackendRequest.get(mContext, path);
                    if (body != null) {
                        // The source URL serves only as the base for resolving a relative
                        // tilesUrl; the request itself goes through BackendRequest.get.
                        params = parse(new JSONObject(body), new URL(Common.serverBaseUrl + path));
                    }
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
        // A missing key or a value of the wrong type throws JSONException, which load turns into a
        // failure.
        JSONObject map = json.getJSONObject("mapParam");
        SirlMapParams.MapParam mapParam = new SirlMapParams.MapParam(
                map.getInt("pixelWidth"), map.getInt("pixelHeight"),
                map.getDouble("xMin"), map.getDouble("xMax"),
                map.getDouble("yMin"), map.getDouble("yMax"));
        // new URL(source, spec) resolves like a link: with a source ending in "/locations/7/map",
        // "tiles.zip" becomes ".../locations/7/tiles.zip", and an absolute URL is kept as given.
        String tilesUrl = new URL(source, json.getString("tilesUrl")).toString();
        return new SirlMapParams(json.getInt("mapId"), tilesUrl, mapParam);
    }
}
