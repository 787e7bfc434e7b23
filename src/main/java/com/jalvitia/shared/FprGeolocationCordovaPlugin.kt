/*
 * Serves two Cordova actions to the web layer: reporting the fine-location permission state, and
 * fetching one current fix from the fused location provider. getCurrentPosition goes through
 * requestPermissionsIfNecessary. That method either continues at once, chains onto a request still
 * waiting for its result, or launches the activity's permission launcher. handlePermissionResult
 * turns the granted map into "precise", "coarse" or "denied" and passes it to the stored callback.
 * The companion helpers turn that string into an error reply or a location request.
 * permissionCallback and permissionRequestSemaphore hold the state shared between request and
 * result, and every reply uses Status.OK with a success flag in the JSON.
 */
package com.jalvitia.shared

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalvitia.dev.MainActivity
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Timer
import java.util.TimerTask
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class FprGeolocationCordovaPlugin: CordovaPlugin() {
    /**
     * Each access casts the Cordova activity to MainActivity, so this plugin throws
     * ClassCastException under any other host activity.
     */
    private val mainActivity get() = this.cordova.activity as MainActivity
    /**
     * Callback waiting for a permission result; null when no request is pending, and cleared by
     * handlePermissionResult before it is invoked.
     */
    private var permissionCallback: ((String) -> Unit)? = null
    /**
     * Incremented when the launcher is started and decremented 500 ms after each result arrives.
     */
    private var permissionRequestSemaphore = 0
    /**
     * Assigned in pluginInitialize; getPosition reads it, so positions can only be fetched after
     * initialization.
     */
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient


    /**
     * True from the moment a permission dialog is launched until 500 ms after its result is
     * handled.
     */
    val isRequestingPermissions get():Boolean {
        return this.permissionRequestSemaphore > 0
    }    

    
    override fun pluginInitialize() {
        super.pluginInitialize()
        // Gives the activity a reference back to this plugin, so the activity can reach its public
        // members such as handlePermissionResult.
        this.mainActivity.fprGeolocationCordovaPlugin = this
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.cordova.activity)
    }

    /**
     * Returning false tells Cordova the action is unknown; both known actions return true and
     * reply later through callbackContext.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        if (action == "fetchPermissionsStatus") {
            fetchPermissionsStatus(callbackContext)
        } else if (action == "getCurrentPosition") {
            getCurrentPosition(callbackContext)
        } else {
            return false;
        }
        return true;
    }

    // ----- EXPORTED METHODS --------------------------------------------------------------

    private fun fetchPermissionsStatus(callbackContext: CallbackContext) {
        // Replies at once with the permission snapshot and never prompts the user.
        callbackContext.sendPluginResult(
            PluginResult(PluginResult.Status.OK, this.permissionsStatus)
        )
    }
    
    /**
     * callbackContext is captured in the lambda, because the reply may come only after the
     * permission dialog closes.
     */
    private fun getCurrentPosition(callbackContext: CallbackContext) {
        requestPermissionsIfNecessary { permission ->
            handlePermissionsResult(callbackContext, this, permission)
        }
    }
    
    
    // ----- PERMISSIONS STUFF ------------------------------------------------------------------

    private fun requestPermissionsIfNecessary(callback: (String) -> Unit) {
        // Read before the branches, so the chained lambda wraps the earlier callback and not
        // itself.
        val pending = this.permissionCallback
        // With both permissions already granted, the callback runs synchronously with "precise"
        // and no dialog is shown.
        if (this.hasPermissions) {
            callback("precise")
        } else if (pending != null) {
            // A request made before the pending one's result arrives waits for that result too.
            this.permissionCallback = { permission -> pending(permission); callback(permission) }
        } else {
            // The counter goes up before launch, so isRequestingPermissions is already true while
            // the dialog is open.
            this.permissionRequestSemaphore += 1
            this.permissionCallback = callback
            this.mainActivity.requestGeolocationActivityLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        }
    }

    /**
     * Both fine and coarse must be granted; with only coarse granted, the request path launches
     * the dialog again.
     */
    private val hasPermissions get(): Boolean {
        return ContextCompat.checkSelfPermission(this.mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this.mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Below API 29 (Q) the result is always "precise"; from Q on it depends only on the
     * fine-location grant.
     */
    internal val precision get(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val permission = this.cordova.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            if (permission == PackageManager.PERMISSION_GRANTED) {
                "precise"
            } else {
                "imprecise"
            }
        } else {
            "precise"
        }
    }

    /**
     * The status depends only on ACCESS_FINE_LOCATION, so a coarse-only grant is reported under
     * the denied branch.
     */
    private val permissionsStatus get(): JSONObject {
        val permission = this.cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val reply = JSONObject()
        when (permission) {
            PackageManager.PERMISSION_GRANTED -> {
                reply.put("status", "granted")
                // precision also checks fine location, so in this branch it normally returns
                // "precise" and improvable comes out false.
                reply.put("improvable", this.precision == "imprecise")
                reply.put("platform_status_enum", "authorizedAlways")
            }
            PackageManager.PERMISSION_DENIED -> {
                // Android returns true only after an earlier denial that still allows asking
                // again. First-time and "don't ask again" states both report "undetermined".
                if (this.cordova.getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    reply.put("status", "denied")
                } else {
                    reply.put("status", "undetermined")
                }
            }
            else -> {
                reply.put("status", "unknown")
            }
        }
        return reply
    }
    
    /**
     * permissionsMap maps each requested permission name to whether the user granted it.
     */
    fun handlePermissionResult(permissionsMap: Map<String, Boolean>) {
        // release the request flag after a short delay
        val timer = Timer()
        // The TimerTask runs on the Timer's own thread and then cancels the Timer, which ends that
        // thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                permissionRequestSemaphore -= 1
                timer.cancel()
            }
        }, 500)
        
        // With no stored callback the method returns here, but the scheduled decrement still runs.
        val permissionCallback = this.permissionCallback ?: return
        // Cleared before invoking, so a request made from inside the callback starts a fresh
        // launch instead of chaining.
        this.permissionCallback = null
        
        // The `as Boolean` cast throws if the map lacks either permission key.
        val coarsePermission:Boolean = permissionsMap[Manifest.permission.ACCESS_COARSE_LOCATION] as Boolean;
        val finePermission:Boolean = permissionsMap[Manifest.permission.ACCESS_FINE_LOCATION] as Boolean;
        // For example, coarse=true with fine=false yields "coarse", and coarse=false yields
        // "denied" whatever fine is.
        if (coarsePermission) {
            if (finePermission) {
                permissionCallback("precise");
            } else {
                permissionCallback("coarse");
            }
        } else {
            permissionCallback("denied");
        }
    }

    companion object {
        /**
         * "coarse" and "denied" become error replies and "precise" fetches a position; any other
         * string sends nothing.
         */
        private fun handlePermissionsResult(callbackContext: CallbackContext, plugin: FprGeolocationCordovaPlugin, permission: String) {
            if (permission == "coarse") {
                FprGeolocationCordovaPlugin.permissionsError("improvable_permissions", callbackContext)
            } else if (permission == "denied") {
                FprGeolocationCordovaPlugin.permissionsError("not_authorized", callbackContext)
            } else if (permission == "precise") {
                FprGeolocationCordovaPlugin.getPosition(plugin, callbackContext)
            }
        }
        
        /**
         * Errors are delivered as Status.OK with success=false and a reason, so the web side must
         * check the success flag.
         */
        private fun permissionsError(reason: String, callbackContext: CallbackContext) {
            val reply = JSONObject()
            reply.put("success", false)
            reply.put("reason", reason)
            callbackContext.sendPluginResult(
                PluginResult(PluginResult.Status.OK, reply)
            )
        }
        
        // ----- FUSED LOCATION STUFF --------------------------------------------------------------------------

        private fun getPosition(plugin: FprGeolocationCordovaPlugin, callbackContext: CallbackContext) {
            // The request waits up to 10 s for a high-accuracy fine fix and accepts a cached fix
            // up to 60 s old.
            val request = CurrentLocationRequest.Builder()
                .setDurationMillis(10000L)
                .setGranularity(Granularity.GRANULARITY_FINE)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(60000L)
                .build()
            // The code continues if either permission is granted; when neither is, it returns
            // before sending any result.
            if (ActivityCompat.checkSelfPermission(plugin.cordova.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(plugin.cordova.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                return;
            }

            // Passing a null cancellation token means the request can't be cancelled from here.
            plugin.fusedLocationProviderClient.getCurrentLocation(request, null)
            .addOnSuccessListener { location ->
                if (location == null) {
                    // A successful task can still yield no location, for example when no fix
                    // arrives within the 10 s duration; this is reported as reason "unknown".
                    val reply = JSONObject()
                    reply.put("success", false)
                    reply.put("reason", "unknown")
                    callbackContext.sendPluginResult(
                        PluginResult(PluginResult.Status.OK, reply)
                    )
                } else {
                    val reply = JSONObject()
                    reply.put("success", true)
                    reply.put("latitude", location.latitude)
                    reply.put("longitude", location.longitude)
                    reply.put("accuracy_meters", location.accuracy)
                    // precision is re-read at reply time, so it reflects the grant state after the
                    // dialog.
                    reply.put("precision", plugin.precision)
                    callbackContext.sendPluginResult(
                        PluginResult(PluginResult.Status.OK, reply)
                    )
                }
            }
            .addOnFailureListener {
                // A failed task gets the same reply shape as a null location.
                val reply = JSONObject()
                reply.put("success", false)
                reply.put("reason", "unknown")
                callbackContext.sendPluginResult(
                    PluginResult(PluginResult.Status.OK, reply)
                )
            }
        }

        
    }
}
