/*
 * Gathers device, app, install and user values into the params map under short keys, then copies
 * them into nativeHeaders under X- header names for outgoing requests. collectDeviceParams fills
 * most keys, and loadInstallParams adds persisted and identifier values on its first call.
 * getHeaders re-reads battery, storage, connection and orientation on each call before copying
 * params across. Both maps are shared mutable state on one object, and some values are also saved
 * in the tr_orca_params shared preferences. Each collection step is wrapped so that a failure is
 * reported remotely instead of thrown.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.WebSettings

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.utils.ActivityUtils
import com.minolin.tapsdk.internal.utils.AppVersionProvider
import com.minolin.tapsdk.internal.utils.DeviceUtils
import com.minolin.tapsdk.internal.utils.DiskUtils
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.utils.VersionUtils
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object ParameterStore {
    /**
     * Raw values keyed by short parameter names such as device_name. Entries are overwritten in
     * place and are never removed.
     */
    val params = HashMap<String, String>()
    /**
     * The header form of params, filled by applyNativeHeaders. getHeaders returns this same map
     * object, so a caller holding it sees later updates.
     */
    val nativeHeaders = HashMap<String, String>()
    /**
     * Makes the body of loadInstallParams run only once per process.
     */
    private var initialized = false
    // The one headset receiver; it is unregistered before each registration, so at most one waits.
    private val headsetPlugReceiver = HeadsetPlugReceiver()

    // Map parameter keys to HTTP header names
    private val headerNames = mutableMapOf(
        "aid" to "X-Android-Id",
        "api_token" to "X-Api-Token",
        "app_version_name" to "X-App-Version-Name",
        "app_version_number" to "X-App-Version-Number",
        "battery_level" to "X-Battery-Level",
        "carrier" to "X-Carrier",
        "connection_type" to "X-Connection-Type",
        "dev_platform" to "X-Dev-Platform",
        "dev_version" to "X-Dev-Version",
        "device_brand" to "X-Device-Brand",
        "device_identifier" to "X-Device-Identifier",
        "device_name" to "X-Device-Name",
        "device_type" to "X-Device-Type",
        "display_dimensions" to "X-Display-Dimensions",
        "first_install_time" to "X-First-Install-Time",
        "free_disk_storage" to "X-Free-Disk-Storage",
        "has_notch" to "X-Has-Notch",
        "is_battery_charging" to "X-Is-Battery-Charging",
        "is_emulator" to "X-Is-Emulator",
        "orientation" to "X-Orientation",
        "os_version" to "X-OS-Version",
        "pixel_size" to "X-Pixel-Size",
        "pkg_name" to "X-Pkg-Name",
        "screen_scale_string" to "X-Screen-Scale",
        "sdk_platform" to "X-SDK-Platform",
        "sdk_version" to "X-SDK-Version",
        "supported_abis" to "X-Supported-Abis",
        "target_sdk_version" to "X-Target-SDK-Version",
        "total_disk_capacity" to "X-Total-Disk-Capacity",
        "total_memory" to "X-Total-Memory",
        "used_memory" to "X-Used-Memory",
        "user_agent" to "X-User-Agent",
        "user_identifier" to "X-User-Identifier",
        "locale" to "X-User-Locale",
        "vendor_identifier" to "X-Vendor-Identifier"
    )

    /**
     * A null identifier becomes an empty string in the header, the param and the saved preference.
     * The in-memory update and the preference write are wrapped separately, so if one fails the
     * other still runs.
     */
    fun setUserIdentifier(context: Context, userIdentifier: String?) {
        runCatching {
            nativeHeaders["X-User-Identifier"] = userIdentifier.orEmpty()
            params["user_identifier"] = userIdentifier.orEmpty()
        }.onFailure {
            RemoteLogger.logRemote(TAG, "failed-111", it)
        }

        runCatching {
            // apply() queues the write to disk and does not wait for it to finish.
            val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
            prefs.edit().putString("user_identifier", userIdentifier.orEmpty()).apply()
        }.onFailure {
            RemoteLogger.logRemote(TAG, "failed-112", it)
        }
    }
    
    /**
     * Reads the token and user identifier saved by saveOrcaParams and hands them to
     * function, on the main thread.
     */
    fun loadOrcaParams(context: Context, function: (String, String) -> Unit) {
        // Returns at once. The read runs on an IO coroutine in a new scope that is not tied to the
        // caller.
        CoroutineScope(Dispatchers.IO).launch { readOrcaParams(context, function) }
    }

    /**
     * Without an app context in SdkController, nothing is refreshed and nativeHeaders is returned
     * as it is. An exception inside the block skips the remaining refresh steps, because the
     * result of the outer runCatching is discarded.
     */
    fun getHeaders(): HashMap<String, String> {
        // Refresh the changing parameters on every access
        SdkController.appContext?.let { context ->
            runCatching {
                // After the first call this does nothing, because the initialized flag is already
                // set.
                loadInstallParams(context)
                collectBatteryParams(context)
                collectStorageParams(context)
                // Unregistering first keeps repeated calls from stacking registrations of the same
                // receiver. The exception thrown when the receiver is not yet registered is
                // ignored.
                runCatching { context.unregisterReceiver(headsetPlugReceiver) }
                try {
                    context.registerReceiver(headsetPlugReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
                } catch (_: Throwable) { }
                params["connection_type"] = NetworkUtils.getConnectionType(context)

                // Calculate orientation
                val height = Resources.getSystem().displayMetrics.heightPixels
                val width = Resources.getSystem().displayMetrics.widthPixels
                // Height is compared with width, so 1080 wide by 2400 high gives portrait, 2400 by
                // 1080 gives landscape, and a square 1080x1080 also counts as portrait.
                params["orientation"] = if (height >= width) "portrait" else "landscape"
                // Runs last so that the header copy includes the values refreshed just above.
                applyNativeHeaders()
            }            
        }
        return nativeHeaders
    }

    private fun applyNativeHeaders() {
        runCatching {
            // Each key is renamed through headerNames, and a key with no mapping keeps its own
            // name as the header name. user_agent is stored URL-encoded by collectDeviceParams, so
            // it is decoded back for its header. For example, a + becomes a space again.
            val headers = params.mapKeys { (key, _) -> headerNames[key] ?: key }.toMutableMap()
            
            // Decode user_agent if present
            headers["X-User-Agent"]?.let { encodedUA ->
                headers["X-User-Agent"] = java.net.URLDecoder.decode(encodedUA, "UTF-8")
            }
            Logger.d(TAG, "Setting native headers: $headers")
            // Add or update headers without clearing
            for (key in headers.keys) {
                try {
                    nativeHeaders[key] = headers[key].orEmpty()
                } catch (e: java.util.ConcurrentModificationException) {
                    // Safely continue if another thread modifies during iteration
                }
            }
        }
    }
    /**
     * getHeaders calls this on every refresh, but the flag limits the body to one run. The flag is
     * set before any work, so if a step throws part way, the remaining install values stay unset
     * for the rest of the process.
     */
    fun loadInstallParams(context: Context) {
        runCatching {
            if (!initialized) {
                initialized = true
                // Persist the first install time
                val sp = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
                // The first run ever saves the current time. Later process starts read that saved
                // value back, so first_install_time stays fixed across launches while the app data
                // is kept.
                if (sp.contains("first_install_time")) {
                    params["first_install_time"] = sp.getLong("first_install_time", System.currentTimeMillis()).toString()
                } else {
                    sp.edit().putLong("first_install_time", System.currentTimeMillis()).apply()
                    params["first_install_time"] = System.currentTimeMillis().toString()
                }

                val hasNotchSaved = sp.contains("has_notch")
                if (hasNotchSaved) {
                    // Set only when setHasNotch saved a value in an earlier run. Otherwise
                    // has_notch stays absent until setHasNotch is called in this process.
                    params["has_notch"] = sp.getString("has_notch", "0").toString()
                }

                // Waits at most 250 ms for the app set ID. A timeout or any other error yields
                // null, which leaves vendor_identifier unset.
                var vendorIdentifier: String? = runCatching {
                    AppSet.getClient(context).appSetIdInfo
                        .also { task -> Tasks.await(task, 250, TimeUnit.MILLISECONDS) }
                        .result
                        ?.id
                }.getOrNull()

                if (vendorIdentifier != null) {
                    params["vendor_identifier"] = vendorIdentifier
                }
                collectStorageParams(context)
                // getDeviceId returns null under limited ad tracking, and that becomes na here.
                // AdvertisingIdClient.getAdvertisingIdInfo throws when called on the main thread,
                // and that exception is caught below and reported.
                params["device_identifier"] = getDeviceId(context) ?: "na"
            }
        }.onFailure {
            RemoteLogger.logRemote(TAG, "failed-102", it)
        }
    }

    /**
     * Collects all device related parameters from the device
     * and stores them in-memory in the params map.
     */
    fun collectDeviceParams(context: Context) {

        // Every value is written inside one runCatching, so an exception skips the rest of the
        // collection. applyNativeHeaders still runs afterwards with whatever was set.
        runCatching {
            // Spaces are replaced with hyphens
            params["device_name"] = (Build.MODEL.replace(' ', '-'))

            // Spaces are replaced with hyphens
            params["device_brand"] = (Build.MANUFACTURER.replace(' ', '-'))
            params["is_emulator"] = if (isEmulator()) "1" else "0"
            // The ABI list is rendered as a bracketed, comma-separated list with the spaces
            // removed, such as [arm64-v8a,armeabi-v7a].
            params["supported_abis"] = (
                runCatching { Build.SUPPORTED_ABIS.asList().toString().replace(" ", "") }.getOrDefault("")
                    )

            // sdk
            params["sdk_platform"] = ("android")
            params["sdk_version"] = ("3.7.2")

            // dev
            var devPlatform = "android"
            // Probes for host classes in order. A Unity player class gives unity. Failing that,
            // either of two bridge classes gives react. If none is found, the value stays android.
            try { Class.forName("com.unity3d.player.UnityPlayer"); devPlatform = "unity" } catch (_: ClassNotFoundException) {
                try { Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion"); devPlatform = "react" } catch (_: ClassNotFoundException) {
                    try { Class.forName("com.minolin.tapsdk.TapsdkPackage"); devPlatform = "react" } catch (_: ClassNotFoundException) { }
                }
            }
            params["dev_platform"] = devPlatform
            params["dev_version"] = VersionUtils.getSdkVersion()

            // pixel size
            val height = Resources.getSystem().displayMetrics.heightPixels
            val width = Resources.getSystem().displayMetrics.widthPixels
            // Width comes first, as in 1080x2400.
            params["pixel_size"] = ("${width}x$height")

            // locale and app info
            params["locale"] = (Locale.getDefault().language)
            params["os_version"] = (Build.VERSION.SDK_INT.toString())
            params["screen_scale_string"] = (Resources.getSystem().displayMetrics.density.toString())
            params["pkg_name"] = (context.packageName)
            params["target_sdk_version"] = (context.applicationInfo.targetSdkVersion.toString())

            // orientation
            val displayHeight = Resources.getSystem().displayMetrics.heightPixels
            val displayWidth = Resources.getSystem().displayMetrics.widthPixels
            params["orientation"] = (if (displayHeight >= displayWidth) "portrait" else "landscape")

            var deviceType = "phone"
            runCatching {
                // If the flag is missing or cannot be read, the device type stays phone.
                if (context.resources.getBoolean(R.bool.isLargeScreenDevice)) {
                    deviceType = "tablet"
                }
            }
            params["device_type"] = (deviceType)

            // Only application version data
            AppVersionProvider.getAppVersion(context)?.let {
                params["app_version_name"] = (it.versionName)
                params["app_version_number"] = (it.versionNumber.toString())
            }

            // user agent and connection type
            params["user_agent"] = (
                runCatching {
                    // Stored URL-encoded here, and applyNativeHeaders decodes it for the header.
                    URLEncoder.encode(WebSettings.getDefaultUserAgent(context), "UTF-8")
                }.getOrDefault("")
                    )
            params["connection_type"] = (NetworkUtils.getConnectionType(context))

            // carrier, aid, headset receiver, battery data, display dimensions
            params["carrier"] = (
                runCatching {
                    (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)
                        ?.networkOperatorName
                }.getOrNull() ?: ""
                    )
            // The ANDROID_ID text is encoded in the URL-safe Base64 alphabet. A null ID throws
            // inside runCatching and gives na.
            params["aid"] = (
                runCatching {
                    Base64.encodeToString(
                        Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        ).toByteArray(),
                        Base64.URL_SAFE
                    )
                }.getOrNull() ?: "na"
                    )

            // Follows the same single-registration rule as in getHeaders.
            runCatching { context.unregisterReceiver(headsetPlugReceiver) }
            try {
                context.registerReceiver(headsetPlugReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
            } catch (_: Throwable) { }

            collectBatteryParams(context)
            params["display_dimensions"] = (DeviceUtils.getScreenSize(context))
        }.onFailure {
            RemoteLogger.logRemote(TAG, "failed-103", it)
        }

         // Sits outside the runCatching, so headers are refreshed even when collection stopped
         // part way.
         applyNativeHeaders()
    }

    /**
     * Collects the battery related parameters
     * from the device and stores it in-memory in the params map
     * as parameter key value pairs:
     * - is_battery_charging (1/0)
     * - battery_level (0 - 100)
     *
     */
    private fun collectBatteryParams(context: Context) {
        runCatching {
            // If this fails, the battery values from the previous call stay in params.
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            params["is_battery_charging"] = if (bm.isCharging) "1" else "0"
            params["battery_level"] = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
        }.onFailure {
            RemoteLogger.logRemote(TAG, "failed-108", it)
        }
    }

    /**
     * Checks if the device is an emulator
     */
    private fun isEmulator(): Boolean {
        // True on API 31 or higher when the product name contains sdk, or at any API level when
        // the hardware name contains goldfish or ranchu.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && Build.PRODUCT.contains("sdk"))
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
    }

    /**
     * Stores whether the device has a notch
     */
    fun setHasNotch(context: TRWebViewActivity, hasNotch: Boolean) {
        // The in-memory value changes at once. The preference write runs on an IO coroutine, so
        // loadInstallParams can restore the value in a later process.
        val hasNotchString = if(hasNotch) "1" else "0"
        runCatching {
            params["has_notch"] = hasNotchString
        }.onFailure {
            RemoteLogger.logRemote(TAG, "failed-105", it)
        }
        CoroutineScope(Dispatchers.IO).launch {
            context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
                .edit().putString("has_notch", hasNotchString).apply()
        }
    }

    /**
     * get user storage and memory params
     */
    private fun collectStorageParams(context: Context) {
        runCatching {
            params["free_disk_storage"] = DiskUtils.getFreeDiskStorage().toString()
            params["total_disk_capacity"] = DiskUtils.getTotalDiskCapacity().toString()

            // runCatching is inline, so this return leaves collectStorageParams itself. When the
            // memory result is null, the older memory values stay, while the disk values above
            // have already been written.
            val (totalMemory, usedMemory) = ActivityUtils.getMemoryUsage(context) ?: return
            params["total_memory"] = totalMemory
            params["used_memory"] = usedMemory
        }.onFailure { it ->
            RemoteLogger.logRemote(TAG, "failed-3", it)
        }
    }

    /**
     * Gets the device id matching the Android
     * advertising identifier and caches it. The advertising id can be
     * cleared by the user and therefore the device id can also be
     * changed.
     * If limit ad tracking is enabled, null is returned.
     */
    private fun getDeviceId(context: Context): String? {
        // Returns the saved device_id whenever one exists, without asking for the advertising ID
        // again.
        val sp = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
        return if (sp.contains("device_id")) {
            sp.getString("device_id", "na")
        } else {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // Nothing is saved when tracking is limited or the ID is null, so the lookup runs
            // again on a later process start.
            if (adInfo.isLimitAdTrackingEnabled) null
            else adInfo.id?.also {
                sp.edit().putString("device_id", it).apply()
            }
        }
    }

    const val TAG = "ParameterStorage"
}
