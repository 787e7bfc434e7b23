// Stand-in for the OneTrust SDK's logger (see com.onetrust.otpublisherssdk.OTPublishersSDK).
package com.onetrust.otpublisherssdk.Logger;

import android.util.Log;

public class OTLogger {
    /** Logs an error line. */
    public static void c(String tag, String message) {
        Log.e(tag, message);
    }
}
