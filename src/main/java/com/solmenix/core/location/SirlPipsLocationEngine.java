package com.solmenix.core.location;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.SirlNodeConfig;
import com.solmenix.core.models.backend.ConfigRepository;
import com.solmenix.core.models.backend.Shelf;
import com.solmenix.core.models.backend.ShelfRepository;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.InternalDatabase;
import com.solmenix.core.pips.PipsWrapper;
import com.solmenix.core.pips.PositionUpdate;
import com.solmenix.core.pips.PositionUpdateListener;
import com.solmenix.core.pips.SirlPipsWrapper;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.sensors.AndroidBleSensor;
import com.solmenix.core.sensors.BleScanListener;
import com.solmenix.core.sensors.BleScanResult;
import com.solmenix.core.sensors.BleSensor;
import com.solmenix.core.utils.HandlerUtils;
import com.solmenix.core.utils.ThreadedHandler;

import java.util.List;

/**
 * Location engine that feeds BLE scan results to the PIPS library and reports the resulting
 * {@link Location} objects.
 *
 * PIPS engine requires 2 resources before scan results are processed:
 * <ol>
 *     <li>Shelf data. See {@link Shelf}.</li>
 *     <li>Node config. See {@link SirlNodeConfig}.</li>
 * </ol>
 *
 * Both resources are loaded when the engine is initialized for a mapped location.
 *
 * Internal classes {@link ShelfFetchTask} and {@link ConfigFetchTask} encapsulate
 * the logic of fetching either shelf or node data with certain retry conditions.
 */

public class SirlPipsLocationEngine extends SirlLocationEngine implements BleScanListener, PositionUpdateListener {
    private static final String TAG = "PipsLocationEngine";
    protected static final long REFETCH_DELAY = 5000L;
    protected static final int MAX_FETCH_COUNT = 3; //number of times we will try to fetch ml resources before giving up

    private BleSensor mSirlBle;
    protected PipsWrapper mPipsWrapper;
    protected boolean mInitialized = false;

    /**
     * The engine registers itself as the wrapper's listener, so every PIPS position arrives in
     * onUpdate.
     */
    public SirlPipsLocationEngine() {
        mPipsWrapper = new SirlPipsWrapper();
        ((SirlPipsWrapper)mPipsWrapper).setListener(this);
    }

    protected RemoteObjectCallback<SirlNodeConfig> createConfigCallback() {
        return new RemoteObjectCallback<SirlNodeConfig>() {
            @Override
            public void onCallback(SirlNodeConfig config) {
                ((SirlPipsWrapper)mPipsWrapper).setNodeConfig(config);
                // Only the config marks the engine ready. Shelves load separately, so scans may be
                // pushed before any shelf data is set.
                mInitialized = true;
            }

            @Override
            public void onError(Throwable t) {
                // The failure is only logged. mInitialized stays false and scans are dropped until
                // initializeForMappedLocation runs again.
                Log.e(TAG, "Unable to load config for PIPS engine.");
            }
        };
    }

    protected RemoteObjectCallback<List<Shelf>> createShelfCallback() {
        return new RemoteObjectCallback<List<Shelf>>() {
            @Override
            public void onCallback(List<Shelf> shelves) {
                ((SirlPipsWrapper)mPipsWrapper).setShelves(shelves);
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "Unable to load shelf data for PIPS engine.");
            }
        };
    }

    @Override
    public void initializeForMappedLocation(MappedLocation mappedLocation) {
        if (mContext == null) {
            return;
        }

        // Both fetch tasks share one handler thread, so their first attempts and retries run one
        // after another on it.
        ThreadedHandler handler = HandlerUtils.getThreadedHandler("SirlPipsLocationEngine");

        //register our node config callback
        ConfigFetchTask configFetchTask = new ConfigFetchTask(handler, mContext);
        RemoteObjectCallback<SirlNodeConfig> configCallback = createConfigCallback();
        configFetchTask.mappedLocation = mappedLocation;
        configFetchTask.configCallback = configCallback;
        // Posting keeps the repository call off the caller's thread.
        configFetchTask.handler.post(configFetchTask.fetchRunnable);

        //register our shelf data callback
        ShelfFetchTask shelfTask = new ShelfFetchTask(handler, mContext);
        RemoteObjectCallback<List<Shelf>> shelfCallback = createShelfCallback();
        shelfTask.mappedLocation = mappedLocation;
        shelfTask.shelfCallback = shelfCallback;
        shelfTask.handler.post(shelfTask.fetchRunnable);
    }

    @Override
    public void startPolling() {
        if (mContext == null) {
            return;
        }
        //reset pipswrapper scan/init state
        mPipsWrapper.reset();

        //set up sirl ble scanner instance
        AndroidBleSensor sensor = new AndroidBleSensor(mContext);
        mSirlBle = sensor;
        sensor.setListener(this);
        mSirlBle.start();
    }

    @Override
    public void stopPolling() {
        // Clearing the context makes later initializeForMappedLocation and startPolling calls
        // return early until a context is set again.
        mContext = null;
        //unregister sirl ble
        if (mSirlBle != null) {
            ((AndroidBleSensor)mSirlBle).setListener(null);
            ((AndroidBleSensor)mSirlBle).stop();
            mSirlBle = null;
        }

        //reset pipswrapper
        mPipsWrapper.reset();
        // After a stop, scans stay ignored until the config is fetched again.
        mInitialized = false;
    }

    @Override
    public void onScanResult(BleScanResult result) {
        //ignore scan results if we're not polling
        if (!mPolling) {
            return;
        }

        //we can only process scan results if PipsWrapper is properly initialized
        if (mInitialized) {
            mPipsWrapper.pushScanResult(result);
        }

    }

    /**
     * Updates this engine's reported location from a PIPS position update.
     */

    @Override
    public void onUpdate(PositionUpdate update) {

        Location.Builder builder = new Location.Builder();
        // Position elements 0 to 2 are read, and velocity elements 2 and 5 become the X and Y
        // speeds. The arrays must hold at least 3 and 6 values.
        builder.setX(update.getPosition()[0])
                .setY(update.getPosition()[1])
                .setZ(update.getPosition()[2])
                .setXSpd(update.getVelocity()[2])
                .setYSpd(update.getVelocity()[5])
                .setConf(update.getConfidence());
        update(builder.build());
    }

    @Override
    public String getEngineVersion() {
        return "PIPS_ENGINE:1.0.1";
    }

    /**
     * Fetches the shelf data for a mapped location, retrying on failure.
     */


    protected static class ShelfFetchTask {

        protected RemoteObjectCallback<List<Shelf>> shelfCallback;
        protected MappedLocation mappedLocation;
        protected Runnable fetchRunnable;
        protected int fetchAttempts = 0;
        protected ThreadedHandler handler;
        private ShelfRepository shelfRepository;

        protected ShelfFetchTask(ThreadedHandler threadedHandler, Context context) {
            handler = threadedHandler;
            shelfRepository = new ShelfRepository(context.getApplicationContext());
            fetchRunnable = createFetchRunnable();

        }

        /**
         * Create a runnable job for the shelf data fetch. If the fetch fails for any reason before {@link SirlPipsLocationEngine#MAX_FETCH_COUNT} is hit,
         * retry after timeout
         */
        private Runnable createFetchRunnable() {

            return new Runnable() {
                @Override
                public void run() {
                    if (mappedLocation == null) {
                        Log.e(TAG, "Cannot fetch shelves for null Mapped Location.");
                        return;
                    }
                    // The counter goes up before each fetch and is never reset. Errors on attempts
                    // 1 to 3 retry every 5 s, and the fourth error is reported. That is at most
                    // four fetches.
                    fetchAttempts++;
                    shelfRepository.fetchShelves(mappedLocation, new RemoteListCallback<Shelf>() {
                        @Override
                        public void onCallback(List<Shelf> result) {
                            // The list is passed on unchecked, so an empty or null result reaches
                            // setShelves as is.
                            shelfCallback.onCallback(result);
                        }

                        @Override
                        public void onError(Throwable t) {
                            if (fetchAttempts > MAX_FETCH_COUNT) {
                                shelfCallback.onError(new Exception("Unable to load shelves after retrying maximum tries."));
                            }
                            else {
                                handler.postDelayed(fetchRunnable, REFETCH_DELAY);
                                Log.e(TAG, "Unable to load shelves for PIPS engine. Retrying...");
                            }

                        }
                    });

                }
            };

        }
    }

    /**
     * Fetches the node config for a mapped location, retrying on failure.
     */

    protected static class ConfigFetchTask {

        protected RemoteObjectCallback<SirlNodeConfig> configCallback;
        protected MappedLocation mappedLocation;
        protected Runnable fetchRunnable;
        protected int fetchAttempts = 0;
        protected ThreadedHandler handler;
        private ConfigRepository configRepository;

        protected ConfigFetchTask(ThreadedHandler threadedHandler, Context context) {
            handler = threadedHandler;
            configRepository = new ConfigRepository(context.getApplicationContext(), InternalDatabase.getInstance(context.getApplicationContext()));
            fetchRunnable = createFetchRunnable();

        }

        /*
         * Create a runnable job for the node config  fetch. If the fetch fails for any reason before {@link SirlPipsLocationEngine#MAX_FETCH_COUNT} is hit,
         * retry after timeout
         */
        private Runnable createFetchRunnable() {

            return new Runnable() {
                @Override
                public void run() {

                    if (mappedLocation == null) {
                        Log.e(TAG, "Cannot fetch config for null Mapped Location.");
                        return;
                    }
                    configRepository.fetchConfig(mappedLocation, new RemoteObjectCallback<SirlNodeConfig>() {
                        @Override
                        public void onCallback(SirlNodeConfig config) {
                            // Any answer resets the count, including an invalid config, so a later
                            // error starts a fresh series of retries.
                            fetchAttempts = 0;  //successful fetch means we can reset our fetch attempt count here.
                            // A null or invalid config is reported once and not retried.
                            if (config != null && config.isValid()) {
                                configCallback.onCallback(config);
                            }
                            else {
                                String msg = "Unable to load Sirl Node Config for ML " + mappedLocation;
                                Log.e(TAG, msg);
                                ExecLogRecorder.getInstance().reportErrorMessage(msg);
                                configCallback.onError(new Exception("No valid config found for ML " + mappedLocation));
                            }

                        }

                        @Override
                        public void onError(Throwable t) {
                            // Here the count rises only after an error. Errors at counts 0 to 3
                            // retry, and the fifth error gives up. Resetting the count lets a
                            // later run of this task retry in full again.
                            if (fetchAttempts > MAX_FETCH_COUNT) {
                                fetchAttempts = 0;
                                configCallback.onError(new Exception("Unable to load config after retrying maximum tries."));
                            }
                            else {
                                fetchAttempts++;
                                handler.postDelayed(fetchRunnable, REFETCH_DELAY);
                                Log.e(TAG, "Unable to load config for PIPS engine. Retrying...");
                            }

                        }
                    });
                }
            };

        }

    }




}
