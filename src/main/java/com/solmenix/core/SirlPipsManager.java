/*
 * Keeps one process-wide manager that connects the location orchestrator to the trip recorder and
 * persists its configuration in the default SharedPreferences. Construction runs initialize, then
 * reconfigure, then scheduleLocationStart, so the cache, orchestrator and recorder exist before a
 * config is applied and before the orchestrator starts. reconfigure stores a user-supplied Config,
 * reads it back through buildConfig to merge feature parameters, and then pushes the server URL,
 * settings and location config to their consumers. buildConfig goes the other way, rebuilding a
 * Config purely from stored preferences with defaults for anything absent. Most public methods
 * forward listener registration and queries to the orchestrator or recorder.
 */
package com.solmenix.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.config.ConfigKey;
import com.solmenix.core.config.FeatureParameters;
import com.solmenix.core.config.Setting;
import com.solmenix.core.internal.HexUtils;
import com.solmenix.core.listeners.TripStateListener;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationConfigCache;
import com.solmenix.core.location.LocationOrchestrator;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.location.filters.SirlLocationAugmenter;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.internal.ConfigCache;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.recording.TripRecorder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Main interface for Location Updates<br>
 * Singleton Pattern. Uses Application Context
 * to avoid memory leaks.
 */
public class SirlPipsManager {

    /**
     * Set by the first getInstance call that supplies a Context or Config. The no-argument
     * getInstance returns null until then.
     */
    protected static SirlPipsManager instance;

    /**
     * Bound to the main looper, so the permission re-check runnable runs on the main thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Context context;
    protected ConfigCache cache;
    protected TripRecorder recorder;

    protected LocationOrchestrator orchestrator;

    protected SirlPipsManager() {
    }

    /**
     * Without a user config, the stored preferences are the config, so reconfigure is told not to
     * write them back.
     */
    protected SirlPipsManager(Context context) {
        this.initialize(context);
        this.reconfigure(this.buildConfig(), false);

        this.scheduleLocationStart();
    }

    /**
     * The context comes from the config's weak reference. getInstance(Config) checks that it is
     * not null before calling this constructor.
     */
    protected SirlPipsManager(Config config) {
        if (this.context == null) {
            this.context = config.getContext().getApplicationContext();
        }

        this.initialize(this.context);

        this.reconfigure(config, true);
        this.scheduleLocationStart();
    }

    /**
     * Common is initialised before the cache, orchestrator and recorder are created.
     */
    protected void initialize(Context context) {
        Log.d(SirlPipsManager.class.getSimpleName(), "Initializing manager singleton...");
        this.context = context;

        Common.init(context);
        Common.prepare();

        ExecLogRecorder.getInstance().reportInfoMessage("Initialized PIPs Mgr");

        this.cache = ConfigCache.getInstance(context);

        SirlPipsManager.loadMapTtl(this.context);

        // The orchestrator must exist before the recorder is attached to it. The recorder is wired
        // in twice: as a mapped-location callback and through attachRecorder.
        this.orchestrator = new LocationOrchestrator(context);

        this.recorder = TripRecorder.getInstance();
        this.recorder.init(context);

        this.orchestrator.addMappedLocationCallback(this.recorder);
        this.orchestrator.attachRecorder(this.recorder);
    }


    // Starts the orchestrator once location permission is granted, re-checking every 2 seconds until then.
    private void scheduleLocationStart() {
        if(!HexUtils.hasLocationPermission(this.context)) {
            Log.e(SirlPipsManager.class.getSimpleName(), "Location permissions not given - most functionality will not work." );
            // Only the first miss logs an error. After that, the runnable re-posts itself every
            // 2000 ms and logs at debug level. Once permission is granted it calls
            // scheduleLocationStart again, which then takes the start branch. The loop ends only
            // when permission is granted.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!HexUtils.hasLocationPermission(SirlPipsManager.this.context)) {
                        Log.d(SirlPipsManager.class.getSimpleName(),
                                "Location permissions still not given. Next permission check in " + Integer.toString(2000) + " ms..." );
                        SirlPipsManager.this.handler.postDelayed(this, 2000 );
                    } else {
                        scheduleLocationStart();
                    }
                }
            }, 2000 );
        } else {
            this.orchestrator.start();
        }
    }

    /**
     * Reads the TTL saved by setMapTTL into the static Common.mapTtlMinutes.
     */
    private static void loadMapTtl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int ttl = prefs.getInt("PREF_TTL", -1);
        if (ttl > 0) {
            Common.mapTtlMinutes=ttl;
        } else{
            // Any value not above zero falls back to 60*24*7 = 10080 minutes, one week. This
            // includes the -1 returned when the key is absent, so setMapTTL(0) stores 0 but leaves
            // the TTL at one week.
            Common.mapTtlMinutes = 60 * 24 * 7;
        }
    }

    /**
     * Only the first call's application context is used. Later calls ignore the argument and
     * return the existing instance.
     */
    public static SirlPipsManager getInstance(Context context) {
        if(SirlPipsManager.instance == null) {
            SirlPipsManager.instance = new SirlPipsManager(context.getApplicationContext());
        }

        return SirlPipsManager.getInstance();
    }

    /**
     * Returns null if the weakly held context has already been collected before the first
     * creation.
     */
    public static SirlPipsManager getInstance(Config config) {
        if(SirlPipsManager.instance == null) {
            if(config.getContext() == null) {
                Log.e(SirlPipsManager.class.getSimpleName(), "Context passed to SirlPipsManager became null");
                return null;
            } else {
                SirlPipsManager.instance = new SirlPipsManager(config);
            }
        } else {
            // On an existing instance, the config is re-applied as a user config. Its null API key
            // or server URL removes the stored one.
            SirlPipsManager.instance.reconfigure(config, true);
        }
        return SirlPipsManager.getInstance();
    }

    public static SirlPipsManager getInstance() {
        if (SirlPipsManager.instance == null) {
            Log.e(SirlPipsManager.class.getSimpleName(), "No argument getInstance can only be called if static instance exists");
            return null;
        }
        return SirlPipsManager.instance;
    }

    public void registerLocationListener(LocationUpdateListener listener) {
        this.orchestrator.addLocationListener(listener);

        ExecLogRecorder.getInstance().reportDebugMessage("Added Location Update Listener");
    }
    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once. That
     * lets loadMapTtl pick up the new value immediately.
     */
    public void setMapTTL (int minutes) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = prefs.edit();
        edt.putInt("PREF_TTL", minutes);
        edt.apply();
        loadMapTtl(this.context);
    }


    public void registerTripStateListener(TripStateListener listener) {
        this.recorder.addTripStateListener(listener);

        ExecLogRecorder.getInstance().reportDebugMessage("Added Trip State Listener");
    }

    public void deregisterTripStateListener(TripStateListener listener) {
        this.recorder.removeTripStateListener(listener);

        ExecLogRecorder.getInstance().reportDebugMessage("Removed Trip State Listener");
    }

    public void registerMappedLocationCallback(MappedLocationCallback callback) {
        this.orchestrator.addMappedLocationCallback(callback);

        ExecLogRecorder.getInstance().reportDebugMessage("Added Mapped Location Callback");
    }

    public void deregisterMappedLocationCallback(MappedLocationCallback callback) {
        this.orchestrator.removeMappedLocationCallback(callback);

        ExecLogRecorder.getInstance().reportDebugMessage("Removed Mapped Location Callback");
    }

    public void addLocationAugmenter(SirlLocationAugmenter preListener) {
        this.orchestrator.addLocationAugmenter(preListener);
    }

    public void removeLocationAugmenter(SirlLocationAugmenter preListener) {
        this.orchestrator.removeLocationAugmenter(preListener);
    }

    public void deregisterLocationListener(LocationUpdateListener listener) {
        this.orchestrator.removeLocationListener(listener);

        ExecLogRecorder.getInstance().reportDebugMessage("Removed Location Update Listener");
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Without location permission nothing is started. The orchestrator is started first when it is
     * not yet running, and then polling begins.
     */
    public void startLocationUpdates()
    {
        if(!HexUtils.hasLocationPermission(this.context)) {
            Log.e(SirlPipsManager.class.getSimpleName(), "Location Permission not given. Will not start location updates.");
            return;
        }

        if(!this.orchestrator.isStarted()) {
            this.orchestrator.start();
        }

        this.orchestrator.startPolling();
    }

    public void stopLocationUpdates()
    {
        // Returns without stopping polling when location permission is missing.
        if(!HexUtils.hasLocationPermission(this.context)) {
            return;
        }

        this.orchestrator.stopPolling();
    }

    /**
     * Polling is stopped before the stores are wiped. The clear removes every key in the default
     * SharedPreferences, including the API key, server URL, feature parameters, TTL and
     * notification fields, so a later buildConfig falls back to its defaults.
     */
    public void clearCache() {
        if (orchestrator.isPolling()) {
            this.stopLocationUpdates();
        }
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().clear().apply();
        if (cache !=null)
        {
            cache.clear();
        }
    }

    public String getServerUrl() {
        return Common.serverBaseUrl;
    }

    public void initiatePartialLogUpload() {
        this.recorder.initiatePartialLogUpload();
    }

    public Location getCurrentLocation() {
        return this.orchestrator.getCurrentLocation();
    }

    public Location getCurrentRawLocation() {
        return this.orchestrator.getCurrentRawLocation();
    }

    public MappedLocation getCurrentMlid() {
        return this.orchestrator.getCurrentMlid();
    }

    /**
     * Fixed answers: single-store mode is reported as off, and getSingleStoreMlid returns no
     * location.
     */
    public boolean isSingleStoreMode() {
        return false;
    }

    public MappedLocation getSingleStoreMlid() {
        return null;
    }

    public boolean isUpdatingLocation() {
        return this.orchestrator.isUpdatingLocation();
    }

    public String getInstallationUuid()
    {
        return this.recorder.getInstallationUuid();
    }

    /**
     * When isuserconfig is true, the config is first persisted so that buildConfig can later
     * rebuild it. In either case the remaining steps apply the config to the running components.
     */
    protected void reconfigure(Config config, boolean isuserconfig)
    {
        if (isuserconfig){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

            // A null API key or server URL deletes any stored value rather than keeping the old
            // one.
            if (config.apiKey != null){
                prefs.edit().putString("com.solmenix.core.models.internal.PREF_API_KEY",config.apiKey).apply();
            } else {
                if (prefs.contains("com.solmenix.core.models.internal.PREF_API_KEY")) {
                    Log.d("SirlPipsManager", "Removing existing cached API key");
                    prefs.edit().remove("com.solmenix.core.models.internal.PREF_API_KEY").apply();
                }
            }
            if (config.serverUrl!= null){
                prefs.edit().putString(SERVER_URL_KEY, config.serverUrl).apply();
            } else {
                if (prefs.contains(SERVER_URL_KEY)) {
                    Log.d("SirlPipsManager", "Removing existing cached server url");
                    prefs.edit().remove(SERVER_URL_KEY).apply();
                }
            }

            // Cache the feature parameters, each under its own key, plus the set of stored key names
            SharedPreferences featurePrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            FeatureParameters parameters = config.featureParameters;
            // Each setting is stored under the FEATURE_PARAMETER_KEY_ prefix plus its key name,
            // with the put method chosen by the key's declared type name. The set of names written
            // afterwards is the only index buildConfig uses to find these values.
            if (parameters != null && parameters.hasSettings()) {
                HashSet<String> keyNames = new HashSet<>();
                for (Setting setting : parameters.getSettings()) {
                    keyNames.add(setting.getKey().getName());
                    String spKey = "com.solmenix.core.config.FEATURE_PARAMETER_KEY_" + setting.getKey().getName();
                    switch (setting.getKey().getTypeName()) {
                        case "java.lang.Integer":
                            featurePrefs.edit().putInt(spKey, (Integer) setting.getValue()).apply();
                            break;
                        case "java.lang.Float":
                            featurePrefs.edit().putFloat(spKey, (Float) setting.getValue()).apply();
                            break;
                        case "java.lang.Boolean":
                            featurePrefs.edit().putBoolean(spKey, (Boolean) setting.getValue()).apply();
                            break;
                        case "java.lang.Long":
                            featurePrefs.edit().putLong(spKey, (Long) setting.getValue()).apply();
                            break;
                        case "java.lang.Double":
                            // SharedPreferences has no double type, so Double values are narrowed
                            // to float here and widened back in buildConfig. For example, 0.1
                            // comes back as 0.10000000149011612.
                            featurePrefs.edit().putFloat(spKey, ((Double) setting.getValue()).floatValue()).apply();
                            break;
                        default:
                            // Any other type name is stored as a String, so its value must be a
                            // String or this cast throws.
                            featurePrefs.edit().putString(spKey, (String) setting.getValue()).apply();
                            break;
                    }
                }
                featurePrefs.edit().putStringSet("com.solmenix.core.config.FEATURE_PARAMETER_KEYS", keyNames).apply();
            } else if (featurePrefs.contains("com.solmenix.core.config.FEATURE_PARAMETER_KEYS")) {
                Log.d("FeatureParameterCache", "Removing feature parameters from cache");
                featurePrefs.edit().remove("com.solmenix.core.config.FEATURE_PARAMETER_KEYS").apply();
            }

            LocationConfigCache.save(this.context, config.locationConfig);
        }

        // Merge the passed feature parameters with the cached ones
        Config cachedConfig = this.buildConfig();
        if (config.featureParameters == null) {
            config.featureParameters = cachedConfig.featureParameters;
        } else {
            config.featureParameters = config.featureParameters.combine(cachedConfig.featureParameters);
        }

        Log.d("LOCORA_DBG", config.dump());

        // A null server URL leaves Common's current base URL untouched, even though a user config
        // has just removed the stored URL.
        if(config.serverUrl != null)
        {
            Common.setServerBaseUrl(config.serverUrl);
        }

        if (config.testMode)
        {
            // Test mode currently changes nothing here.
        }

        // Settings are pushed to CentrallyConfigured only when at least one is present.
        if (config.featureParameters != null && config.featureParameters.hasSettings())
        {
            CentrallyConfigured.updateSettings(config.featureParameters);
        }

        // The Context constructor never reaches the default branch, because buildConfig always
        // sets a location config. The default enables region locking and prediction filters.
        if(config.locationConfig != null) {
            Log.d("SirlPipsManager", "Loading passed config argument:\n"+config.locationConfig);
            this.orchestrator.applyConfig(config.locationConfig);
        } else {
            Log.d("SirlPipsManager","Using default LocationProviderConfig as passed config argument was null.");
            LocationFilters filters = new LocationFilters.Builder()
                    .shouldLockToRegion(true)
                    .shouldPredict(true)
                    .build();

            LocationProviderConfig.Builder builder = new LocationProviderConfig.Builder(this.context);
            builder.useLocationFilters(filters);
            this.orchestrator.applyConfig(builder.build());
        }

        // The engine version is read after applyConfig and handed to the recorder.
        String engineVersion = this.orchestrator.getLocationEngine().getEngineVersion();
        this.recorder.setEngineVersion(engineVersion);
    }

    /**
     * Preference key for the persisted server URL, shared by reconfigure and buildConfig.
     */
    final private static String SERVER_URL_KEY = "com.solmenix.core.SERVER_URL";

    /**
     * Rebuilds a Config solely from the default SharedPreferences, using each stored value or its
     * default. As a side effect, SirlNotificationBuilder.get creates the notification channel if
     * it is missing.
     */
    protected Config buildConfig()
    {
        Config config = new Config(this.context);

        // API Key
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String cachedKey = prefs.getString("com.solmenix.core.models.internal.PREF_API_KEY",null);
        config.setAPIKey(cachedKey);

        // Server Url
        String serverUrl = prefs.getString(SERVER_URL_KEY, Common.DEFAULT_SERVER_URL);
        // When no URL was stored, the default is used, so this path always yields a non-null
        // server URL.
        config.setServerUrl(serverUrl);



        // Feature Parameters
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A missing name set yields null feature parameters rather than an empty object, and
        // reconfigure then has nothing of its own to merge.
        Set<String> keyList = prefs.getStringSet("com.solmenix.core.config.FEATURE_PARAMETER_KEYS",null);
        FeatureParameters featureParams = null;

        if (keyList != null)
        {
            featureParams = new FeatureParameters();

            for (String keyName : keyList)
            {
                ConfigKey key = null;
                if (keyName != null)
                {
                    try
                    {
                        // Names are stored via getName(), and valueOf only matches a ConfigKey
                        // constant when the trimmed, upper-cased name equals it. Names that match
                        // no constant are skipped.
                        key = ConfigKey.valueOf(keyName.trim().toUpperCase());
                    }
                    catch(IllegalArgumentException e)
                    {
                        // Unknown keys are skipped
                    }
                }

                if (key == null)
                {
                    continue;
                }

                String spKey = "com.solmenix.core.config.FEATURE_PARAMETER_KEY_" + key.getName();

                Object settingValue = null;

                // These defaults apply only when a value is gone but its name is still in the set:
                // false for booleans, -1 for numbers and null for strings.
                switch (key.getTypeName())
                {
                    case "java.lang.Boolean":
                        settingValue = prefs.getBoolean(spKey, false);
                        break;
                    case "java.lang.Integer":
                        settingValue = prefs.getInt(spKey, -1);
                        break;
                    case "java.lang.Long":
                        settingValue = prefs.getLong(spKey, -1);
                        break;
                    case "java.lang.Float":
                        settingValue = prefs.getFloat(spKey, -1);
                        break;
                    case "java.lang.Double":
                        // Doubles are read back from the float written by reconfigure.
                        settingValue = Double.valueOf(prefs.getFloat(spKey, -1));
                        break;
                    default:
                        settingValue = prefs.getString(spKey, null);
                        break;
                }

                featureParams.addSetting(key, settingValue);
            }
        }

        config.featureParameters = featureParams;

        // Location Configuration:


            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            LocationProviderConfig.Builder builder = new LocationProviderConfig.Builder(this.context);
            // The cached background-scan flag is what enables automatic trip start and stop. When
            // it is absent, the flag defaults to true.
            if(prefs.contains("com.solmenix.core.BACKGROUND_SCAN_ENABLED")) {
                boolean isEnabled = prefs.getBoolean("com.solmenix.core.BACKGROUND_SCAN_ENABLED", true);
                Log.d("LocationConfigCache", "Found cached Background Scan Mode: "+isEnabled);

                builder.enableAutoTripStartStop(isEnabled);
            } else {
                Log.d("LocationConfigCache", "No cached Background Scan Mode. Defaulting to true");
                builder.enableAutoTripStartStop(true);
            }

            // -1 is passed through when no single-store id is stored.
            builder.setSingleStoreId(prefs.getInt("com.solmenix.core.SINGLE_STORE_ID", -1));

            // The builder from SirlNotificationBuilder already carries an intent, title, text and
            // icon. The steps below set the intent again and replace title, text and icon with
            // cached values or local defaults.
            NotificationCompat.Builder notificationBuilder = SirlNotificationBuilder.get(this.context);

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if(notificationIntent != null) {
                notificationIntent = Intent.makeRestartActivityTask(notificationIntent.getComponent());
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            String title = "Welcome!";
            String text = "Click here to open the app.";
            int iconId = 0;
            // Notification Cache
            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            // Each cached notification field overrides its default only when its key is present.
            if (prefs.contains("com.solmenix.core.NOTIFICATION_CONTENT_TITLE")) {
                title = prefs.getString("com.solmenix.core.NOTIFICATION_CONTENT_TITLE", title);
            }
            if (prefs.contains("com.solmenix.core.NOTIFICATION_CONTENT_TEXT")) {
                text = prefs.getString("com.solmenix.core.NOTIFICATION_CONTENT_TEXT", text);
            }
            if (prefs.contains("com.solmenix.core.NOTIFICATION_SMALL_ICON_ID")) {
                iconId = prefs.getInt("com.solmenix.core.NOTIFICATION_SMALL_ICON_ID", iconId);
            }

            // An icon id of 0, which is the value when none is cached, selects the platform search
            // icon instead.
            if (iconId != 0) {
                notificationBuilder.setSmallIcon(iconId);
            } else {
                notificationBuilder.setSmallIcon(android.R.drawable.ic_search_category_default);
            }

            notificationBuilder
                    .setOngoing(true)
                    .setContentText(text)
                    .setContentTitle(title)
                    .setShowWhen(false);

            // The notification is built now and handed to the location config as the service
            // notification.
            builder.useServiceNotification(notificationBuilder.build());

            config.setLocationConfig(builder.build());

        return config;
    }

    /**
     * Fluent holder for the settings reconfigure applies. Its fields are package-private, so
     * SirlPipsManager reads and rewrites them directly, for example when it replaces
     * featureParameters with the merged set.
     */
    public static class Config
    {
        String serverUrl;
        /**
         * Held weakly, so getContext returns null once the context has been collected.
         */
        WeakReference<Context> contextRef;
        String apiKey;
        /**
         * Read by reconfigure, but no step depends on its value.
         */
        Boolean testMode = false;

        FeatureParameters featureParameters;

        LocationProviderConfig locationConfig;

        public Config(Context context)
        {
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * The API key is shown as **** when set and as null when not, so the debug log never
         * prints the key itself.
         */
        public String dump() {
            String str = "";
            str += "Context: "+contextRef.get()+"\n";
            str += "API Key: "+(apiKey == null ? null : "****")+"\n";
            str += "Server URL: "+serverUrl+"\n";
            str += "Feature Parameters: "+featureParameters+"\n";
            return str;
        }

        public Context getContext() {
            if (this.contextRef != null)
            {
                return this.contextRef.get();
            }
            else
            {
                return null;
            }
        }

        public Config setAPIKey(String apiKey)
        {
            this.apiKey = apiKey;

            return this;
        }

        public Config setLocationConfig(LocationProviderConfig config)
        {
            this.locationConfig = config;

            return this;
        }

        public Config setServerUrl(String serverUrl)
        {
            this.serverUrl = serverUrl;

            return this;
        }

        public Config setTestMode(boolean enabled)
        {
            this.testMode = enabled;

            return this;
        }
    }
}
