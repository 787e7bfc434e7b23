package com.jalvitia.shared;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.jalvitia.dev.MainActivity;
import com.jalvitia.dev.R;
import com.jalvitia.shared.fragments.SelfieCameraFragment;
import com.google.gson.Gson;
import com.onetrust.otpublisherssdk.OTPublishersSDK;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.location.Location;
import com.solmenix.core.location.LocationProviderConfig;
import com.solmenix.core.location.LocationUpdateListener;
import com.solmenix.core.location.MappedLocationResolveCallback;
import com.solmenix.core.location.MappedLocationResolver;
import com.solmenix.core.location.SirlLocationEngine;
import com.solmenix.core.location.filters.LocationFilters;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.recording.ExternalLogger;
import com.solmenix.mapping.SirlMapFragment;
import com.solmenix.mapping.routeutils.RouteError;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;
import com.solmenix.retail.ui.SirlSearchFragment;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalviTiaCordovaPlugin extends CordovaPlugin {
    public enum CameraPermissionStatus {
        UNDETERMINED,
        GRANTED,
        DENIED_READY_TO_RETRY,
        DENIED_RETRYING,
        DENIED_PERMANENTLY
    }

    public CameraPermissionStatus cameraPermissionStatus = CameraPermissionStatus.UNDETERMINED;

    public static final int CAMERA_REQUEST_CODE = 100;
    public static final int CAMERA_RETRY_REQUEST_CODE = 101;

    private Handler scanHandler = null;
    private Handler sirlHandler = null;
    private Handler selfieHandler;
    public boolean coldstartHandled = false;
    private Timer appRestartTimer = new Timer();
    private Timer sirlTimer = new Timer();

    private ScannerManager scannerManager = null;
    private ScannerManager selfieManager = null;
    private boolean didInitSirl = false;
    private SirlPipsManager mSirlManager;
    private ExternalLogger mSirlLogger;
    private SirlMapFragment sirlMapFragment;
    private SirlSearchFragment sirlSearchFragment;
    private ConstraintLayout sirlConstraintLayout;

    private JalviTiaCordovaPluginKotlin mPluginKotlin;


    private ConstraintLayout selfieCameraConstraintLayout;

    private CallbackContext lastCameraCallbackContext = null;
    private Runnable lastCameraSuccessHandler = null;

    // CUSTOM PLUGIN FUNCTIONS
    public static final String OPEN_ONE_TRUST = "openOneTrust";
    public static final String SET_PREFERENCES = "setPreferences";
    public static final String OPEN_SCANNER = "openScanner";
    public static final String CLOSE_SCANNER = "closeScanner";
    public static final String ENABLE_SIRL = "enableSIRL";
    public static final String CLOSE_SIRL_SEARCH = "closeSIRLSearch";
    public static final String OPEN_SIRL_SEARCH = "openSIRLSearch";
    public static final String NATIVE_BUGSNAG_NOTIFY = "nativeBugsnagNotify";
    public static final String NATIVE_BUGSNAG_UPDATE_METADATA = "nativeBugsnagUpdateMetadata";
    public static final String TAKE_PHOTO = "takePhoto";
    public static final String CANCEL_APP_RESTART_TIMER = "cancelAppRestartTimer";
    public static final String SET_ENVIRONMENT_BANNER = "setEnvironmentBanner";
    public static final String REPORT_SIRL_EVENT = "reportSIRLEvent";
    public static final String OPEN_CAMERA = "openCamera";
    public static final String CLOSE_CAMERA = "closeCamera";
    public static final String GET_ENVIRONMENT = "getEnvironment";

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.setupSelfieCameraLayout(cordova, webView);

        mPluginKotlin = new JalviTiaCordovaPluginKotlin(this);

        Log.i("EC", "SAM INITIALIZE");

        MainActivity mainActivity = (MainActivity) cordova.getActivity();
        mainActivity.fprPlugin = this;

        Configuration config = Configuration.load(getContext());
        Bugsnag.start(getContext(), config);

        Bugsnag.addMetadata("device", "architecture", System.getProperty("os.arch"));
        Bugsnag.addMetadata("device", "osPatchVersion", Build.VERSION.SECURITY_PATCH);

        // Fall back to software rendering on slow devices
        if (DevicePerformance.getDevicePerformance().getIsSlow()) {
            webView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            webView.getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Configure default background
        setBackgroundTransparent(false);

        // Setup resources
        scanHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Pass the scanned code to the web view
                ScannedBarcode scan = (ScannedBarcode)msg.obj;
                webView.loadUrl(String.format("javascript:excDidScanCode('%s', '%s', '%s')",
                        toJsStringContent(scan.getCode()),
                        toJsStringContent(scan.getType()),
                        toJsStringContent(scan.getSource())));
            }
        };

        selfieHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Pass the selfie photo to the web view
                String photoPath = (String) msg.obj;
                webView.loadUrl(String.format("javascript:fprSaveSelfiePhoto('%s')", toJsStringContent(photoPath)));
            }
        };

        sirlHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Run the posted javascript URL
                webView.loadUrl((String)msg.obj);
            }
        };

        scannerManager = new ScannerManager(null);
        selfieManager = new ScannerManager(null);

        int restartTimer = Settings.AppBootRestartTimer;
        if (restartTimer > 0) {
            this.appRestartTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            restartApp();
                        }
                    },
                    restartTimer * 1000,
                    restartTimer * 1000);
        }
    }

    private void setupSelfieCameraLayout(@NonNull final CordovaInterface cordova, @NonNull final CordovaWebView webView){
        selfieCameraConstraintLayout = new ConstraintLayout(cordova.getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        selfieCameraConstraintLayout.setLayoutParams(layoutParams);
        selfieCameraConstraintLayout.setId(View.generateViewId());

        ((FrameLayout)webView.getView().getParent()).addView(this.selfieCameraConstraintLayout, -1);
    }

    private void setBackgroundTransparent(boolean transparent) {
        if (transparent) {
            webView.getView().setBackgroundColor(Color.TRANSPARENT);
            webView.getView().getRootView().setBackgroundColor(Color.TRANSPARENT);
        } else {
            webView.getView().setBackgroundColor(Color.WHITE);
            webView.getView().getRootView().setBackgroundColor(Color.WHITE);
        }
    }

    private void withCameraPermissions(final CallbackContext callbackContext, final Runnable successHandler) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                switch(cameraPermissionStatus) {
                    case UNDETERMINED: {
                        lastCameraCallbackContext = callbackContext;
                        lastCameraSuccessHandler = successHandler;

                        ActivityCompat.requestPermissions(
                                cordova.getActivity(),
                                new String[] { Manifest.permission.CAMERA },
                                CAMERA_REQUEST_CODE
                        );
                        break;
                    }

                    case GRANTED: {
                        successHandler.run();
                        break;
                    }

                    default: {
                        callbackContext.error(CAMERA_PERMISSIONS_FAILURE);
                        break;
                    }
                }
            }
        });
    }

    private void updateCameraPermissionStatusAfterDenial() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                cordova.getActivity(),
                Manifest.permission.CAMERA
        ))
        {
            cameraPermissionStatus = CameraPermissionStatus.DENIED_READY_TO_RETRY;
        } else {
            cameraPermissionStatus = CameraPermissionStatus.DENIED_PERMANENTLY;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            final int[] grantResults
    ) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // An interrupted request delivers empty results
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraPermissionStatus = CameraPermissionStatus.GRANTED;

                        lastCameraSuccessHandler.run();
                    } else {
                        updateCameraPermissionStatusAfterDenial();
                        lastCameraCallbackContext.error(CAMERA_PERMISSIONS_FAILURE);
                    }
                    // It's now safe to deallocate temp references.
                    lastCameraCallbackContext = null;
                    lastCameraSuccessHandler = null;
                }
            });
        }

        if (requestCode == CAMERA_RETRY_REQUEST_CODE) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraPermissionStatus = CameraPermissionStatus.GRANTED;
                    } else {
                        updateCameraPermissionStatusAfterDenial();
                    }
                }
            });
        }
    }

    // FUNCTIONS FROM JS
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case OPEN_ONE_TRUST: {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            JSONObject jsonObject = new JSONObject((String)args.get(0));

                            String applicationId = jsonObject.getString("application_id");
                            boolean force = jsonObject.getBoolean("force");

                            openOneTrust(applicationId, force, callbackContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            }

            case SET_PREFERENCES: {
                this.cordova.getThreadPool().execute(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject((String)args.get(0));
                        mPluginKotlin.setPreferences(jsonObject, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                return true;
            }
            case OPEN_SCANNER: {
                withCameraPermissions(callbackContext, new Runnable() {
                    public void run() {
                        String type = "mlkit";
                        JSONObject options = null;
                        try {
                            options = new JSONObject((String)args.get(0)).getJSONObject("args");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        try {
                            MainActivity mainActivity = (MainActivity) cordova.getActivity();
                            scannerManager.onStop();
                            scannerManager = new ScannerManager(
                                    ScannerFactory.makeScanner(
                                            type, webView, scanHandler, options, mainActivity
                                    ));

                            scannerManager.onStart();
                            setBackgroundTransparent(true);
                            callbackContext.success();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
                return true;
            }
            case CLOSE_SCANNER: {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            scannerManager.onStop();
                            scannerManager = new ScannerManager(null);

                            setBackgroundTransparent(false);
                            callbackContext.success();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
                return true;
            }
            case ENABLE_SIRL: {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        callbackContext.success();
                        int customerId = 0;
                        int purchaseId = 0;
                        String apiKey = "";
                        boolean testMode = false;
                        int sirlStoreId = 0;

                        try {
                            JSONObject sirlInitConfig = new JSONObject((String)args.get(0));
                            customerId = sirlInitConfig.getInt("customer_id");
                            purchaseId = sirlInitConfig.getInt("purchase_id");
                            apiKey = sirlInitConfig.getString("api_key");
                            testMode = sirlInitConfig.isNull("test_mode") ? false : sirlInitConfig.getBoolean("test_mode");
                            sirlStoreId = !sirlInitConfig.isNull("sirl_store_id") ? sirlInitConfig.getInt("sirl_store_id") : 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        enableSirl(callbackContext, customerId, purchaseId, apiKey, testMode, sirlStoreId);
                    }
                });
                return true;
            }
            case CLOSE_SIRL_SEARCH: {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        closeSirlSearch(callbackContext);
                    }
                });
                return true;
            }
            case OPEN_SIRL_SEARCH: {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            JSONObject jsonObject = new JSONObject((String)args.get(0));

                            int top = jsonObject.getInt("top");
                            JSONObject location = jsonObject.isNull("itemLocation") ? null : jsonObject.getJSONObject("itemLocation");

                            openSirlSearch(top, location, callbackContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            }
            case NATIVE_BUGSNAG_NOTIFY: {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            JSONObject jsonObject = new JSONObject((String)args.get(0));

                            String description = jsonObject.getString("description");
                            String errorName = jsonObject.getString("errorName");
                            JSONObject metadata = jsonObject.getJSONObject("metadata");

                            nativeBugsnagNotify(errorName, description, metadata);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        callbackContext.success();
                    }
                });
                return true;
            }
            case NATIVE_BUGSNAG_UPDATE_METADATA: {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            JSONObject jsonObject = new JSONObject((String)args.get(0));
                            JSONObject metadata = jsonObject.getJSONObject("metadata");
                            nativeBugsnagUpdateMetadata(metadata);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        callbackContext.success();
                    }
                });
                return true;
            }
            case CANCEL_APP_RESTART_TIMER: {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        cancelAppRestartTimer(callbackContext);
                    }
                });
                return true;
            }
            case SET_ENVIRONMENT_BANNER: {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setEnvironmentBanner(callbackContext, args);
                    }
                });
                return true;
            }
            case REPORT_SIRL_EVENT: {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            JSONObject jsonObject = new JSONObject((String)args.get(0));
                            String eventName = jsonObject.getString("event");
                            String eventData = jsonObject.getString("data");
                            Log.i("EC", "SIRL: reportEvent event=" + eventName + " code=" + eventData);

                            switch (eventName) {
                                case "CODE_SCANNED":
                                    mSirlLogger.recordProductCollected(eventData);
                                    break;
                                default:
                                    mSirlLogger.recordCustomEntry(eventName, eventData);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        callbackContext.success();
                    }
                });
                return true;
            }
            case CLOSE_CAMERA: {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            selfieManager.onStop();
                            selfieManager = new ScannerManager(null);

                            setBackgroundTransparent(false);
                            callbackContext.success();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
                return true;
            }
            case OPEN_CAMERA: {
                withCameraPermissions(callbackContext, () -> {
                    SelfieCameraFragment selfieCameraFragment = new SelfieCameraFragment();
                    selfieCameraFragment.setCompletionHandler(selfieFilePath -> {
                        Message msg = new Message();
                        msg.obj = selfieFilePath;

                        selfieHandler.sendMessage(msg);
                    });

                    cordova.getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_in_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                            .add(this.selfieCameraConstraintLayout.getId(), selfieCameraFragment)
                            .addToBackStack(null)
                            .commit();

                    callbackContext.success();
                });
                return true;
            }
            case TAKE_PHOTO: {
                this.cordova.getActivity().runOnUiThread(
                        () -> {

                        }
                );
                return true;
            }
            case GET_ENVIRONMENT: {
                this.cordova.getThreadPool().execute(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject((String) args.get(0));
                        this.mPluginKotlin.getEnvironment(jsonObject, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                return true;
            }

            default: {
                return false;
            }
        }
    }

    private void nativeBugsnagUpdateMetadata(JSONObject metadataObject) {
        Gson gson = new Gson();
        // Converting json to hashmap
        HashMap<String, String> newMetadata = gson.fromJson(metadataObject.toString(), HashMap.class);
        Bugsnag.addMetadata("custom", newMetadata);
    }

    // JAVASCRIPT FUNCTIONS
    private void nativeBugsnagNotify(String errorName, String description, JSONObject metadataObject) {
        Exception exception = new Exception(errorName + ": " + description);
        Gson gson = new Gson();
        // Converting json to hashmap
        HashMap<String, String> metadata = gson.fromJson(metadataObject.toString(), HashMap.class);

        Bugsnag.setUser(metadataObject.optString("customer_id", null), null, null);
        Bugsnag.notify(exception,
                new OnErrorCallback() {
                    @Override
                    public boolean onError(Event event) {
                        event.addMetadata("custom", metadata);

                        return true;
                    }
                });
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Start up code scanner
        scannerManager.onResume();

        // Start camera as well
        selfieManager.onResume();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // Pause code scanner
        scannerManager.onPause();

        // Pause camera as well
        selfieManager.onPause();
    }

    public void setEnvironmentBanner(CallbackContext callbackContext, JSONArray args) {
        callbackContext.success();

        String bannerText = "";
        try {
            bannerText = (String) args.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final FrameLayout parent = (FrameLayout) webView.getView().getParent();
        TextView tv = new TextView(parent.getContext());
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setTextColor(Color.RED);
        tv.setClickable(false);
        tv.setFocusable(false);

        tv.setText(bannerText);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(600, 80);

        params.setMargins(0, 0, 0, 0);

        tv.setLayoutParams(params);

        parent.addView(tv);
    }


    public void restartApp() {
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String url = JalviTiaCordovaPlugin.this.webView.getUrl();
                JalviTiaCordovaPlugin.this.webView.loadUrl(url);
            }
        });
    }

    public void cancelAppRestartTimer(CallbackContext callbackContext) {
        if (appRestartTimer != null) {
            appRestartTimer.cancel();
            appRestartTimer.purge();
            appRestartTimer = null;
        }

        callbackContext.success();
    }

    // SIRL - GLOBAL
    public void enableSirl(final CallbackContext callbackContext, int customerId, int purchaseId, String apiKey, boolean testMode, int sirlStoreId) {
        if (!didInitSirl) {
            initSirl(callbackContext, customerId, purchaseId, apiKey, testMode, sirlStoreId);
            didInitSirl = true;
        }
    }

    // SIRL CORE
    public void initSirl(final CallbackContext callbackContext, int customerId, int purchaseId, String apiKey, boolean testMode, int sirlStoreId) {
        Context ctx = cordova.getActivity().getApplicationContext();

        LocationProviderConfig.Builder locationProviderConfigBuilder = new LocationProviderConfig.Builder(ctx).enableAutoTripStartStop(false);

        if (sirlStoreId > 0) {
            Log.i("EC", "SIRL: setting storeId to " + sirlStoreId);
            locationProviderConfigBuilder = locationProviderConfigBuilder
                    .useMappedLocationResolver(createMappedLocationResolverFromStoreId(sirlStoreId));
        }

        if (testMode) {
            Log.i("EC", "SIRL: enabling test location timer");
            locationProviderConfigBuilder = locationProviderConfigBuilder
                    .useLocationEngine(createTestLocationEngine())
                    .useLocationFilters(createTestLocationFilters());
        }

        LocationProviderConfig locationProviderConfig = locationProviderConfigBuilder.build();

        SirlPipsManager.Config sirlManagerConfig = new SirlPipsManager.Config(ctx)
                .setAPIKey(apiKey)
                .setLocationConfig(locationProviderConfig)
                .setTestMode(testMode);

        // Setup stats
        mSirlLogger = ExternalLogger.getInstance();
        if (customerId != 0) {
            Log.i("EC", "SIRL: setting customerId=" + customerId);
            mSirlLogger.recordExternalUserId(customerId);
        }
        if (purchaseId != 0) {
            Log.i("EC", "SIRL: setting purchaseId=" + purchaseId);
            mSirlLogger.recordExternalTripId(purchaseId);
        }

        mSirlManager = SirlPipsManager.getInstance(sirlManagerConfig);
        mSirlManager.registerLocationListener(new LocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                Message msg = new Message();
                msg.obj = String.format(Locale.US, "javascript:onSIRLPositionUpdate(\"%f\", \"%f\")",
                        location.getX(),
                        location.getY());

                sirlHandler.sendMessage(msg);
            }
        });

        mSirlManager.startLocationUpdates();
    }

    private LocationFilters createTestLocationFilters() {
        LocationFilters.Builder filterBuilder = new LocationFilters.Builder()
                .shouldLockToRegion(false)
                .shouldPredict(false);
        return filterBuilder.build();
    }

    private SirlLocationEngine createTestLocationEngine() {
        return new SirlLocationEngine() {
            // Internal handler for on-screen sample update
            private Handler mHandler = new Handler();

            @Override
            public void startPolling() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Repost this Runnable every second
                        mHandler.postDelayed(this, 1000);

                        // Create new mock Location object
                        Random rand = new Random();

                        // Location point is randomized within a 1m region
                        Location mockLocation = new Location(11.5 + rand.nextDouble() - 0.5, 4.5 + rand.nextDouble() - 0.5, 1.5);

                        // Send new mock location to SIRL SDK
                        update(mockLocation);
                    }
                });
            }

            @Override
            public void stopPolling() {
                mHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public String getEngineVersion() {
                return "Tutorial Test Engine";
            }

            @Override
            public void initializeForMappedLocation(MappedLocation mappedLocation) {
                return;
            }
        };
    }

    private MappedLocationResolver createMappedLocationResolverFromStoreId(int sirlStoreId) {
        MappedLocation location = new MappedLocation(sirlStoreId);
        return new MappedLocationResolver(getContext()) {
            @Override
            public void determineMappedLocation(@NonNull MappedLocationResolveCallback complete) {
                complete.enteredLocation(location);
            }
        };
    }

    public void openSirlSearch(int top, JSONObject position, CallbackContext callbackContext) {
        callbackContext.success();

        Log.i("EC", "SIRL: openSearch");

        if (sirlMapFragment != null) {
            return;
        }

        sirlConstraintLayout = new ConstraintLayout(cordova.getActivity());

        float scale = cordova.getActivity().getResources().getDisplayMetrics().density;
        int topPx = (int) (top * scale + 0.5f);
        int heightPx = Resources.getSystem().getDisplayMetrics().heightPixels - topPx;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                heightPx);
        sirlConstraintLayout.setLayoutParams(layoutParams);
        sirlConstraintLayout.setY(topPx);
        sirlConstraintLayout.setId(View.generateViewId());

        ((FrameLayout)webView.getView().getParent()).addView(this.sirlConstraintLayout, -1);

        FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
        // Create the map fragment
        this.sirlMapFragment = new SirlMapFragment();
        // Create the search fragment
        this.sirlSearchFragment = new SirlSearchFragment();
        this.sirlSearchFragment.registerRouteStatusListener(new RouteStatusListener() {
            @Override
            public void onRouteStart(@NonNull List<? extends RoutedObject> list) {
                Log.d("ShopperPortal", "Route start!");
            }

            @Override
            public void onRouteComplete() {
                Log.d("ShopperPortal", "Route complete!");
            }

            @Override
            public void onRouteFail(@NonNull RouteError routeError) {
                Log.e("ShopperPortal", "Route error: " + routeError.getMessage());
            }
        });

        // Add both fragments to the activity
        fragmentManager.beginTransaction()
                .add(sirlConstraintLayout.getId(),this.sirlMapFragment)
                .add(sirlConstraintLayout.getId(),this.sirlSearchFragment)
                .commit();

        double originalX = 0;
        double originalY = 0;
        if (position != null) {
            try {
                originalX = position.getDouble("x");
                originalY = position.getDouble("y");
            } catch (JSONException e) {
                e.printStackTrace();
                originalX = 0;
                originalY = 0;
            }
        }

        final double finalX = originalX;
        final double finalY = originalY;

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sirlSearchFragment.attachMapFragment(sirlMapFragment);

                        if (finalX > 0 && finalY > 0) {
                            initiateSirlRoute(finalX, finalY);
                        }
                    }
                });
            }
        };
        sirlTimer.schedule(timerTask, 500);
    }

    // Show a route to the given item location
    public void initiateSirlRoute(final double x, final double y)
    {
        Log.i("EC", "SIRL: opened search with item location x=" + x + " y=" + y);

        final List<RoutedObject> routedObjectList = new LinkedList<RoutedObject>();

        RoutedObject itemObject = new RoutedObject() {
            @Override
            public double getX() {
                return x;
            }

            @Override
            public double getY() {
                return y;
            }

            @Nullable
            @Override
            public Map<String, String> getMetaData() {
                Map<String, String> meta = new HashMap<>();
                meta.put("info", "Item");
                return meta;
            }
        };

        routedObjectList.add(itemObject);

        sirlMapFragment.showRouteToItems(routedObjectList, new RouteStatusListener() {
            public void onRouteStart(@NonNull List<? extends RoutedObject> list) {
            }

            public void onRouteComplete() {
            }

            public void onRouteFail(@NonNull RouteError routeError) {
            }
        });
    }

    public void closeSirlSearch(CallbackContext callbackContext) {
        if(sirlMapFragment == null) {
            return;
        }

        this.sirlConstraintLayout.setVisibility(View.GONE);
        this.sirlMapFragment = null;

        callbackContext.success();
    }


    public void openOneTrust(String applicationId, boolean force, final CallbackContext callbackContext) {
        MainActivity mainActivity = (MainActivity) cordova.getActivity();

        OTPublishersSDK otPublishersSDK = new OTPublishersSDK(mainActivity.getApplicationContext());

        if (force) {
            otPublishersSDK = new OTPublishersSDK(mainActivity);
            mainActivity.startActivityForResult(otPublishersSDK.loadPreferenceCenter(true), 1);
            return;
        } else {
            otPublishersSDK.initializeOneTrustPublishersSDK("https://cdn.cookielaw.org/scripttemplates/otSDKStub.js", applicationId, new OTPublishersSDK.OTActionListener() {
                public void needToLoadOTBanner(boolean showView) {
                    if (showView) {
                        OTPublishersSDK otPublishersSDK2 = new OTPublishersSDK(mainActivity);
                        mainActivity.startActivityForResult(otPublishersSDK2.loadPreferenceCenter(false), 1);
                    }
                }
            });
        }
        callbackContext.success();
    }

    Context getContext() {
        return this.cordova.getActivity().getApplicationContext();
    }

    @Override
    public void onNewIntent(Intent intent) {
        String deepLink = intent.getDataString();

        if (deepLink != null) {
            String scheme = intent.getScheme();
            if (scheme != null) {
                try {
                    StringWriter writer = new StringWriter(deepLink.length() * 2);
                    escapeJavaStyleString(writer, deepLink, true, false);
                    String raw = writer.toString();
                    String encoded = URLEncoder.encode(raw);
                    webView.loadUrl("javascript:handleOpenURL('" + encoded + "');");
                } catch (IOException ioe) {
                    // Should never happen
                }
            }
        }
    }

    // --------------------------------------------------------------------------
    // LOCAL METHODS
    // --------------------------------------------------------------------------

    private static void escapeJavaStyleString(Writer out, String str, boolean escapeSingleQuotes,
                                              boolean escapeForwardSlash) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (str == null) {
            return;
        }
        int sz;
        sz = str.length();
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);

            if (ch > 0xfff) {
                out.write("\\u" + hex(ch));
            } else if (ch > 0xff) {
                out.write("\\u0" + hex(ch));
            } else if (ch > 0x7f) {
                out.write("\\u00" + hex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b':
                        out.write('\\');
                        out.write('b');
                        break;
                    case '\n':
                        out.write('\\');
                        out.write('n');
                        break;
                    case '\t':
                        out.write('\\');
                        out.write('t');
                        break;
                    case '\f':
                        out.write('\\');
                        out.write('f');
                        break;
                    case '\r':
                        out.write('\\');
                        out.write('r');
                        break;
                    default:
                        if (ch > 0xf) {
                            out.write("\\u00" + hex(ch));
                        } else {
                            out.write("\\u000" + hex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '\'':
                        if (escapeSingleQuotes) {
                            out.write('\\');
                        }
                        out.write('\'');
                        break;
                    case '"':
                        out.write('\\');
                        out.write('"');
                        break;
                    case '\\':
                        out.write('\\');
                        out.write('\\');
                        break;
                    case '/':
                        if (escapeForwardSlash) {
                            out.write('\\');
                        }
                        out.write('/');
                        break;
                    default:
                        out.write(ch);
                        break;
                }
            }
        }
    }

    private static String hex(char ch) {
        return Integer.toHexString(ch).toUpperCase(Locale.ENGLISH);
    }

    private static String toJsStringContent(Object value) {
        StringWriter writer = new StringWriter();
        try {
            escapeJavaStyleString(writer, String.valueOf(value), true, false);
        } catch (IOException ioe) {
            // StringWriter does not throw
        }
        // Keep '%' out of javascript: URLs so URL decoding cannot alter the literal
        return writer.toString().replace("%", "\\u0025");
    }

    public static final String CAMERA_PERMISSIONS_FAILURE = "{\"error_type\": \"permissions\"}";
}
