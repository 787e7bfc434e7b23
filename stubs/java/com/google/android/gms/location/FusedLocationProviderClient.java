// Stand-in for Google Play services' fused location provider (see LocationServices). Its current
// location is the platform LocationManager's: the newest known fix of the fused, GPS and network
// providers when it is no older than the request allows, else the first fix any of them reports
// within the request's duration, else null.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {"fused", LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The cancellation token is ignored here, whereas in Play services, cancelling the token
     * cancels the request.
     */
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken cancellationToken) {
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location known = newestKnown(manager);
            if (known != null && ageMillis(known) <= request.getMaxUpdateAgeMillis()) {
                source.setResult(known);
                return source.getTask();
            }

            final Handler handler = new Handler(Looper.getMainLooper());
            final List<LocationListener> listeners = new ArrayList<>();
            final Runnable timeout = new Runnable() {
                public void run() {
                    for (LocationListener listener : listeners) {
                        manager.removeUpdates(listener);
                    }
                    source.trySetResult(null);
                }
            };
            for (String provider : manager.getAllProviders()) {
                if (!isFusedSource(provider) || !manager.isProviderEnabled(provider)) {
                    continue;
                }
                LocationListener listener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        handler.removeCallbacks(timeout);
                        for (LocationListener each : listeners) {
                            manager.removeUpdates(each);
                        }
                        source.trySetResult(location);
                    }
                };
                listeners.add(listener);
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
            handler.postDelayed(timeout, listeners.isEmpty() ? 0L : request.getDurationMillis());
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static Location newestKnown(LocationManager manager) {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }

    private static long ageMillis(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
    }

    private static boolean isFusedSource(String provider) {
        for (String each : PROVIDERS) {
            if (each.equals(provider)) {
                return true;
            }
        }
        return false;
    }
}
