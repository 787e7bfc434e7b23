package unnamed

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jalvitia.dev.MainActivity

/**
 * This observer notifies the web app when the app
 * is moved to the foreground again (onResume)
 */
class AppLifecycleObserver : DefaultLifecycleObserver {
    private val context: Context

    private lateinit var mainActivity: MainActivity;

    constructor(context: Context) {
        this.context = context
    }

    constructor(context: Context,
                mainActivity: MainActivity) {
        this.context = context
        this.mainActivity = mainActivity;
    }

    /**
     * Requires the two-argument constructor; otherwise reading mainActivity here throws. A null
     * plugin yields null, not false, so nothing is sent.
     */
    override fun onResume(owner: LifecycleOwner) {
        // Only notify about the app moving to the foreground if the geolocation plugin is
        // not currently requesting permissions (it means that the geolocation plugin has been
        // initialized)
        if (mainActivity.fprGeolocationCordovaPlugin?.isRequestingPermissions == false) {

            // The script checks that the page defined the callback first, so a page without it
            // stays unaffected.
            mainActivity.fprGeolocationCordovaPlugin?.webView?.loadUrl("javascript:if(window.FPR_ANDROID_APP_RESUME) { window.FPR_ANDROID_APP_RESUME() }");
        }
    }
}
