// Stand-in for the OneTrust publishers consent SDK (com.onetrust.otpublisherssdk), which is not
// served and talks to a consent service. No network: the banner is needed until the user saved a
// consent in the stand-in's preference centre (PreferenceCenterActivity), which keeps it in the
// SDK's internal preference file.
package com.onetrust.otpublisherssdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class OTPublishersSDK {
    static final String PREFERENCE_FILE = "com.onetrust.otpublisherssdk.Internal.preference";
    static final String CONSENT_SAVED_KEY = "OT_CONSENT_SAVED_MILLIS";
    static final String EXTRA_FROM_BANNER = "com.onetrust.otpublisherssdk.FROM_BANNER";

    public interface OTActionListener {
        void needToLoadOTBanner(boolean showView);
    }

    private final Context context;

    public OTPublishersSDK(Context context) {
        this.context = context;
    }

    /**
     * Tells the listener, on the main thread, whether the banner is needed: it is until a consent
     * was saved. The script URL is not fetched.
     */
    public void initializeOneTrustPublishersSDK(String scriptUrl, String applicationId, final OTActionListener listener) {
        final SharedPreferences preferences = preferences(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.needToLoadOTBanner(!preferences.contains(CONSENT_SAVED_KEY));
            }
        });
    }

    /** The intent that starts the preference centre; forced false tells it it was opened for the banner. */
    public Intent loadPreferenceCenter(boolean forced) {
        return new Intent(context, PreferenceCenterActivity.class).putExtra(EXTRA_FROM_BANNER, !forced);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }
}
