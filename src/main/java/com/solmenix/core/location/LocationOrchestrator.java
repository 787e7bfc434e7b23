/*
 * Runs a main-thread loop that asks the resolver for the current store and turns its entered and
 * left answers into engine starts and stops. It pipes each engine location through the filters and
 * augmenters to the recorder and listeners. mCurrentMlid is mirrored into the resolver's
 * mCurrentMappedLocation so the resolver compares against the same store. start marks the
 * orchestrator started and begins polling; applyConfig can run at any time and restarts polling
 * around the swap.
 */
package com.solmenix.core.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.location.filters.SirlLocationAugmenter;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.recording.TripRecorder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the pieces that find the user's location. While polling, the resolver is asked about
 * once a second which mapped location (store) the device is in. On entering one, the mapped
 * location callbacks are told (the TripRecorder starts a trip) and the engine is initialized for
 * it and started; on leaving, the engine stops and the callbacks are told. Each engine location is
 * kept as the raw location, passed through the filters and augmenters, kept as the current
 * location, recorded, and handed to the location listeners.
 *
 * Resolver answers are acted on on the main thread; engine locations are handed on on the thread
 * the engine delivers them on.
 */
public class LocationOrchestrator implements MappedLocationResolveCallback {

    private static final String TAG = "LocationOrchestrator";
    /**
     * Milliseconds between resolve requests; the task reposts itself with this delay.
     */
    private static final long RESOLVE_INTERVAL = 1000L;
    /**
     * The same id is used to notify and to cancel, so stopPolling removes exactly the notification
     * that startPolling showed.
     */
    private static final int NOTIFICATION_ID = 4711;

    private final Context mContext;
    /**
     * Bound to the main looper, so resolve requests and entered/left handling run on the main
     * thread whichever thread the resolver answers on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MappedLocationResolver mResolver;
    private SirlLocationEngine mEngine;
    private LocationFilters mFilters;
    private boolean mAutoTripStartStop;
    private Notification mNotification;

    private boolean mStarted = false;
    private boolean mPolling = false;
    private boolean mEngineRunning = false;
    private MappedLocation mCurrentMlid;
    /**
     * Volatile because the engine's delivery thread writes these and other threads read them
     * through the getters without locking.
     */
    private volatile Location mCurrentLocation;
    private volatile Location mCurrentRawLocation;
    private TripRecorder mRecorder;

    /**
     * Copy-on-write lists let the engine thread iterate while other threads add or remove entries.
     * A change made during an iteration takes effect from the next update.
     */
    private final List<LocationUpdateListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<MappedLocationCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final List<SirlLocationAugmenter> mAugmenters = new CopyOnWriteArrayList<>();

    private final LocationUpdateListener mEngineListener = new LocationUpdateListener() {
        @Override
        public void onLocationUpdate(Location location) {
            handleEngineLocation(location);
        }
    };

    private final Runnable mResolveTask = new Runnable() {
        @Override
        public void run() {
            // This is checked on every run, so a task already dequeued when stopPolling ran
            // neither asks again nor reposts itself.
            if (!mPolling) {
                return;
            }
            mResolver.determineMappedLocation(LocationOrchestrator.this);
            // The task reposts itself only after determineMappedLocation returns.
            mHandler.postDelayed(this, RESOLVE_INTERVAL);
        }
    };

    public LocationOrchestrator(Context context) {
        mContext = context.getApplicationContext();
        // A builder with nothing set gives the defaults: a new BleMlResolver and
        // SirlPipsLocationEngine, both filters on, single store -1, auto trip start/stop on and no
        // notification.
        applyConfig(new LocationProviderConfig.Builder(mContext).build());
    }

    /**
     * Takes the config's resolver, engine and filters (the defaults where it has none), its single
     * store id, auto trip start/stop and notification. Polling, if on, restarts with them.
     */
    public synchronized void applyConfig(LocationProviderConfig config) {
        // Polling stops first so the old resolver and engine are stopped before they are replaced;
        // it then restarts on the new ones.
        boolean wasPolling = mPolling;
        if (wasPolling) {
            stopPolling();
        }

        mResolver = config.resolver != null ? config.resolver : new BleMlResolver(mContext);
        mResolver.mSingleStoreLocationId = config.singleStoreId;
        // The new resolver learns the store already entered, so its comparison with its current
        // store does not enter that store again.
        mResolver.mCurrentMappedLocation = mCurrentMlid;

        if (mEngine != null) {
            // Detaching the old engine means any location it still delivers is dropped rather than
            // handled.
            mEngine.mListener = null;
        }
        mEngine = config.engine != null ? config.engine : new SirlPipsLocationEngine();
        mEngine.mContext = mContext;
        mEngine.mListener = mEngineListener;

        mFilters = config.filters != null ? config.filters : new LocationFilters.Builder().build();
        mAutoTripStartStop = config.autoTripStartStop;
        mNotification = config.notification;

        if (wasPolling) {
            startPolling();
        }
    }

    public SirlLocationEngine getLocationEngine() {
        return mEngine;
    }

    public void attachRecorder(TripRecorder recorder) {
        mRecorder = recorder;
    }

    public synchronized void start() {
        mStarted = true;
        startPolling();
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Starts resolving; if a store is already entered, its engine starts again at once. With auto
     * trip start/stop on, the service notification is shown until polling stops.
     */
    public synchronized void startPolling() {
        if (mPolling) {
            return;
        }
        mPolling = true;
        mResolver.startPolling();
        mHandler.post(mResolveTask);
        // After a restart, such as the one applyConfig does, the store stays entered. The engine
        // is therefore initialized for it again without waiting for the resolver.
        if (mCurrentMlid != null) {
            startEngine();
        }
        if (mAutoTripStartStop && mNotification != null) {
            notificationManager().notify(NOTIFICATION_ID, mNotification);
        }
        ExecLogRecorder.getInstance().reportInfoMessage("Location polling started");
    }

    public synchronized void stopPolling() {
        if (!mPolling) {
            return;
        }
        mPolling = false;
        // The pending task is removed first so no queued resolve request runs afterwards.
        // mCurrentMlid is kept, so a later startPolling resumes that store.
        mHandler.removeCallbacks(mResolveTask);
        mResolver.stopPolling();
        stopEngine();
        notificationManager().cancel(NOTIFICATION_ID);
        ExecLogRecorder.getInstance().reportInfoMessage("Location polling stopped");
    }

    public boolean isPolling() {
        return mPolling;
    }

    /**
     * True while the engine runs for an entered store.
     */
    public boolean isUpdatingLocation() {
        return mEngineRunning;
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    public Location getCurrentRawLocation() {
        return mCurrentRawLocation;
    }

    public MappedLocation getCurrentMlid() {
        return mCurrentMlid;
    }

    public void addLocationListener(LocationUpdateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeLocationListener(LocationUpdateListener listener) {
        mListeners.remove(listener);
    }

    public void addLocationAugmenter(SirlLocationAugmenter augmenter) {
        if (!mAugmenters.contains(augmenter)) {
            mAugmenters.add(augmenter);
        }
    }

    public void removeLocationAugmenter(SirlLocationAugmenter augmenter) {
        mAugmenters.remove(augmenter);
    }

    /**
     * A callback added while a store is entered is told about that store (on the main thread).
     */
    public void addMappedLocationCallback(final MappedLocationCallback callback) {
        if (mCallbacks.contains(callback)) {
            return;
        }
        mCallbacks.add(callback);
        // The store is captured now so the posted task can tell whether it changed before the task
        // ran.
        final MappedLocation current = mCurrentMlid;
        if (current != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The call is skipped if the callback was removed or the store changed in
                    // between. A store change has already reached the callback through enter or
                    // leave.
                    if (mCallbacks.contains(callback) && current == mCurrentMlid) {
                        callback.enteredLocation(current);
                    }
                }
            });
        }
    }

    public void removeMappedLocationCallback(MappedLocationCallback callback) {
        mCallbacks.remove(callback);
    }

    // MappedLocationResolveCallback: the resolver's answers

    @Override
    public void enteredLocation(final MappedLocation location) {
        // Posting keeps answers in arrival order, on the main thread, and never interleaved with
        // the resolve task.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                enter(location);
            }
        });
    }

    /**
     * Nothing changes here; the current store and the engine keep their state.
     */
    @Override
    public void noNewLocation() {
    }

    @Override
    public void leftLocation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                leave();
            }
        });
    }

    private synchronized void enter(MappedLocation location) {
        // A late answer after polling stopped, or the store already entered, changes nothing.
        if (!mPolling || location == null) {
            return;
        }
        // Stores are compared by id rather than by object, so a new MappedLocation for the same
        // store does not restart the engine.
        if (mCurrentMlid != null && mCurrentMlid.getNormId() == location.getNormId()) {
            return;
        }
        // Moving straight from one store to another leaves the old store first. Callbacks
        // therefore see leftLocation before the new enteredLocation, and the engine stops before
        // it is reinitialized.
        if (mCurrentMlid != null) {
            leave();
        }
        Log.d(TAG, "Entered " + location);
        ExecLogRecorder.getInstance().reportInfoMessage("Entered location " + location);
        mCurrentMlid = location;
        mResolver.mCurrentMappedLocation = location;
        // Locations of an earlier store do not carry over.
        mCurrentLocation = null;
        mCurrentRawLocation = null;
        // Callbacks hear of the store before the engine starts, so they know it before any of its
        // locations are handed on.
        for (MappedLocationCallback callback : mCallbacks) {
            callback.enteredLocation(location);
        }
        startEngine();
    }

    private synchronized void leave() {
        // A left answer with no store entered is ignored, so callbacks never get leftLocation
        // without an earlier enteredLocation.
        if (mCurrentMlid == null) {
            return;
        }
        Log.d(TAG, "Left " + mCurrentMlid);
        ExecLogRecorder.getInstance().reportInfoMessage("Left location " + mCurrentMlid);
        // The engine stops before the store is cleared and before the callbacks are told.
        stopEngine();
        mCurrentMlid = null;
        mResolver.mCurrentMappedLocation = null;
        for (MappedLocationCallback callback : mCallbacks) {
            callback.leftLocation();
        }
    }

    private void startEngine() {
        mEngine.mContext = mContext;
        // The engine is initialized with the entered store on every start, including a restart for
        // the same store. Its mPolling flag is set before its startPolling runs.
        mEngine.initializeForMappedLocation(mCurrentMlid);
        mEngine.mPolling = true;
        mEngine.startPolling();
        mEngineRunning = true;
    }

    private void stopEngine() {
        // This guard means stopPolling with no store entered does not stop an engine that never
        // started.
        if (!mEngineRunning) {
            return;
        }
        mEngine.mPolling = false;
        mEngine.stopPolling();
        mEngineRunning = false;
    }

    private void handleEngineLocation(Location raw) {
        // The raw location is stored before filtering, and the previous filtered location is what
        // the region lock compares against. Example with both filters on: raw (3, 4) at speed (1,
        // 0) is predicted to (4, 4). If the last location handed on was (1, 4), that 3 m jump is
        // cut to (3, 4).
        mCurrentRawLocation = raw;
        Location location = mFilters.apply(raw, mCurrentLocation);
        // Augmenters run in the order they were added, each on the previous one's result.
        for (SirlLocationAugmenter augmenter : mAugmenters) {
            location = augmenter.augment(location);
        }
        mCurrentLocation = location;
        // The recorder is read once, so attachRecorder from another thread cannot swap it between
        // the null check and the call.
        TripRecorder recorder = mRecorder;
        if (recorder != null) {
            recorder.recordLocation(raw, location);
        }
        for (LocationUpdateListener listener : mListeners) {
            listener.onLocationUpdate(location);
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
