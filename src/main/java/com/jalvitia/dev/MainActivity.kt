/*
 * Hosts the Cordova web view, loads its start page, and routes the results of two kinds of
 * permission request to the plugins held in the nullable fields. A result that arrives while the
 * matching field is null is dropped.
 */
package com.jalvitia.dev

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.jalvitia.shared.FprGeolocationCordovaPlugin
import com.jalvitia.shared.JalviTiaCordovaPlugin
import org.apache.cordova.CordovaActivity
import unnamed.AppLifecycleObserver

/**
 * The app's start: the Cordova activity that loads the checkout page. Both plugins register
 * themselves here when Cordova initializes them.
 */
class MainActivity : CordovaActivity() {
    /**
     * Receives the classic permission results forwarded in onRequestPermissionsResult.
     */
    @JvmField
    var fprPlugin: JalviTiaCordovaPlugin? = null

    @JvmField
    var fprGeolocationCordovaPlugin: FprGeolocationCordovaPlugin? = null

    // Registered before the activity starts, as the result API requires.
    @JvmField
    val requestGeolocationActivityLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            fprGeolocationCordovaPlugin?.handlePermissionResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Cordova's setup in super.onCreate reads the configuration that sets launchUrl, so it
        // must run before loadUrl.
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(AppLifecycleObserver(this, this))
        loadUrl(launchUrl)
    }

    // The plugin asks with ActivityCompat.requestPermissions, so Cordova does not route the
    // results to it by itself.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Cordova's own handling runs first, then the plugin's.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        fprPlugin?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
