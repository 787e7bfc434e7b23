/*
 * Builds the environment object the web layer reads and stores key/value preferences in a Room
 * table. getEnvironment moves the work onto the top-level scope. getEnvironmentInner collects
 * camera permission, stored preferences, battery level, scanners, locale and performance, then
 * sends success. On its first call it also replays the launching intent to plugin.onNewIntent on
 * the UI thread. State shared with the wrapped plugin is cameraPermissionStatus and
 * coldstartHandled; setPreferences upserts rows on whatever thread calls it.
 */
package com.jalvitia.shared

import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.jalvitia.dev.MainActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single file-level scope on Dispatchers.Default, shared by every instance and not cancelled
 * here; it keeps Room queries off the main thread.
 */
val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

/**
 * Wraps JalviTiaCordovaPlugin and opens the Room database "fpr-app-database" on
 * construction.
 */
class JalviTiaCordovaPluginKotlin (val plugin: JalviTiaCordovaPlugin) {
    // Init the database
    val db = Room.databaseBuilder(
        plugin.context,
        AppDatabase::class.java, "fpr-app-database"
    ).build()

    // Returns immediately; the reply is sent later from a Default-dispatcher thread.
    fun getEnvironment(argsObject: JSONObject, callbackContext: CallbackContext) {
        scope.launch {
            getEnvironmentInner(argsObject, callbackContext)
        }
    }

    fun getEnvironmentInner(argsObject: JSONObject, callbackContext: CallbackContext) {
        try {
            val devicePerformance = DevicePerformance.getDevicePerformance()

            val notificationsObj = JSONObject()
            notificationsObj.put("type", "gcm")
            notificationsObj.put("id", "YOUR_GCM_SENDER_ID")

            val userAuthSchemeObj = JSONObject()
            userAuthSchemeObj.put("type", "email")

            val permissionsObj = JSONObject()
            // A current grant overrides the stored status, and nothing here moves it back from
            // GRANTED.
            if (ContextCompat.checkSelfPermission(plugin.context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                plugin.cameraPermissionStatus = JalviTiaCordovaPlugin.CameraPermissionStatus.GRANTED
            }
            when (plugin.cameraPermissionStatus) {
                JalviTiaCordovaPlugin.CameraPermissionStatus.UNDETERMINED -> {
                    permissionsObj.put("camera", "android_camera_undetermined")
                }
                JalviTiaCordovaPlugin.CameraPermissionStatus.GRANTED -> {
                    permissionsObj.put("camera", "android_camera_granted")
                }
                else -> {
                    // Only DENIED_READY_TO_RETRY triggers a new camera request, and it moves to
                    // DENIED_RETRYING first, so each ready state asks once. The reply still says
                    // denied.
                    if (plugin.cameraPermissionStatus == JalviTiaCordovaPlugin.CameraPermissionStatus.DENIED_READY_TO_RETRY) {
                        plugin.cameraPermissionStatus = JalviTiaCordovaPlugin.CameraPermissionStatus.DENIED_RETRYING
                        ActivityCompat.requestPermissions(
                            plugin.cordova.activity,
                            arrayOf(android.Manifest.permission.CAMERA),
                            JalviTiaCordovaPlugin.CAMERA_RETRY_REQUEST_CODE
                        )
                    }
                    permissionsObj.put("camera", "android_camera_denied")
                }
            }
            // FIXME: Never shows disabled
            permissionsObj.put("bluetooth", "android_bluetooth_auth_status_enabled")

            val environment = JSONObject()
            environment.put("host", "android")
            environment.put("notifications", notificationsObj)
            // Runs synchronous Room queries on the calling thread and may seed the table before
            // reading it.
            environment.put("data_store", readPreferencesFromDataStore(argsObject))
            environment.put("permissions", permissionsObj)
            environment.put("userAuthScheme", userAuthSchemeObj)
            environment.put("app_id", plugin.context.packageName)
            environment.put("android_os_patch_version", Build.VERSION.SECURITY_PATCH)

            // Battery level
            val bm = plugin.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batLevel: Int = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            environment.put("batteryLevel", batLevel)

            // supportedScanners
            val scannersArr = JSONArray()
            for (scanner in Settings.supportedScanners) {
                scannersArr.put(scanner)
            }
            environment.put("scanners", scannersArr)

            // supported languages

            val localeObj = Locale.getDefault()
            // Gives a tag such as "en-US"; with an empty country the result ends in a dash, as in
            // "en-".
            val localeJS = localeObj.language + "-" + localeObj.country
            // TODO: Actually check for system supported languages
            val langArr = JSONArray()
            // The array always holds exactly one entry, the default locale.
            langArr.put(localeJS)
            environment.put("langs", langArr)

            val device_performance = JSONObject()
            device_performance.put("is_slow", devicePerformance.isSlow)
            environment.put("performance", device_performance)

            // Success is sent before cold-start handling, so the web side has the environment
            // before the launch intent is replayed.
            callbackContext.success(environment)

            // The flag lives on the wrapped plugin, so the launch intent is replayed at most once
            // per plugin instance.
            if (!plugin.coldstartHandled) {
                plugin.coldstartHandled = true
                val intent = (plugin.webView.context as MainActivity).intent

                // Only intents carrying a data URI with a scheme are replayed.
                if (intent.dataString != null && intent.scheme != null) {
                    // Hops to the UI thread because this code runs on a background dispatcher
                    // thread.
                    plugin.cordova.activity.runOnUiThread {
                        plugin.onNewIntent(intent)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, from Room or JSON access, is returned as an error with its message,
            // and no success is sent.
            callbackContext.error(e.message)
        }
    }

    private fun readPreferencesFromDataStore(argsObject: JSONObject): JSONObject {
        val reply = JSONObject()

        val count = db?.preferenceDao()?.getCount()
        // Legacy values are imported only when the table is empty. With 3 stored rows,
        // legacy_local_storage is ignored.
        if (count != null && count == 0 && argsObject.has("legacy_local_storage")) {
            // The database has not been populated
            val localPreferences = argsObject.getJSONObject("legacy_local_storage")
            for (key in localPreferences.keys()) {
                val pref = Preference()
                pref.key = key
                // getString returns the string form of non-string JSON values, so every stored
                // value is text.
                pref.value = localPreferences.getString(key)
                db?.preferenceDao()?.upsert(pref)
            }
        }

        // Convert the database data to a JSON object
        val localPreferences = db?.preferenceDao()?.getAll()
        if (localPreferences != null) {
            for (p: Preference in localPreferences) {
                // Rows are copied in the order getAll returns them; a repeated key would keep the
                // last value.
                reply.put(p.key, p.value)
            }
        }

        return reply
    }

    // Processes the updates in the order given; no coroutine is used, so queries run on the
    // calling thread.
    fun setPreferences(argsObject: JSONObject, callbackContext: CallbackContext) {
        val updates = argsObject.getJSONArray("updates")
        // An empty updates array stores nothing and still reports success.
        for (i in 0..<updates.length()) {
            val update = updates.getJSONObject(i)
            val pref = Preference()
            // The casts throw for non-string key or value, leaving earlier updates in the array
            // already stored.
            pref.key = update.get("key") as String
            pref.value = update.get("value") as String
            db?.preferenceDao()?.upsert(pref)
        }

        // Reports success with no payload once every update has been upserted.
        callbackContext.success()
    }
}
