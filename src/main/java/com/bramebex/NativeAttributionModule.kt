/*
 * Bridges attribution results from NativeAttributionService to JavaScript, and lets JavaScript log
 * events and signal readiness. The service calls the notify methods. Each one emits a single
 * string payload on the device event emitter under a fixed event name, so JavaScript listeners
 * must parse the JSON themselves. JavaScript must call notifyReactNativeReady before any queued
 * event can flow; until then the service holds them.
 */
package com.bramebex

import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

@ReactModule(name = NativeAttributionModule.NAME)
class NativeAttributionModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = NAME

    /**
     * This is read when JavaScript loads the module, so it reflects whatever setup had stored by
     * then; before setup it is false.
     */
    override fun getConstants(): Map<String, Any?> = hashMapOf(
        "isUdlActive" to NativeAttributionService.getInstance().isUdlActive()
    )

    companion object {
        const val NAME = "NativeAttributionModule"
        const val EVENT_CONVERSION_DATA_SUCCESS = "ConversionDataSuccess"
        const val EVENT_APP_OPEN_ATTRIBUTION = "AppOpenAttribution"
        const val EVENT_CONVERSION_DATA_FAILURE = "ConversionDataFailure"
        const val EVENT_APP_OPEN_ATTRIBUTION_FAILURE = "AppOpenAttributionFailure"
        const val EVENT_DEEP_LINK = "DeepLink"
        const val EVENT_BRIDGE_DROPPED = "BridgeDropped"
        private const val TAG = "NativeAttribution"
    }

    // Called from NativeAttributionService
    fun notifyConversionDataSuccess(dataJson: String) = sendEvent(EVENT_CONVERSION_DATA_SUCCESS, dataJson)
    fun notifyAppOpenAttribution(dataJson: String) = sendEvent(EVENT_APP_OPEN_ATTRIBUTION, dataJson)
    fun notifyConversionDataFailure(error: String) = sendEvent(EVENT_CONVERSION_DATA_FAILURE, error)
    fun notifyAppOpenAttributionFailure(error: String) = sendEvent(EVENT_APP_OPEN_ATTRIBUTION_FAILURE, error)
    fun notifyDeepLink(dataJson: String) = sendEvent(EVENT_DEEP_LINK, dataJson)
    fun notifyBridgeDropped(countsJson: String) = sendEvent(EVENT_BRIDGE_DROPPED, countsJson)

    /**
     * These are no-op stubs that let a JavaScript NativeEventEmitter subscribe and unsubscribe;
     * emitting does not depend on any listener bookkeeping here.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    @ReactMethod
    fun notifyReactNativeReady() {
        Log.d(TAG, "React Native is ready")
        // Hands the current context to the service, which marks the bridge ready and immediately
        // tries to drain its queue.
        NativeAttributionService.getInstance().setReactNativeReady(reactApplicationContext)
    }

    @ReactMethod
    fun logEvent(eventName: String, eventValues: ReadableMap?) {
        // A null map is passed on as null, and any exception is logged and swallowed here instead
        // of reaching JavaScript.
        try {
            AppsFlyerLib.getInstance().logEvent(
                reactApplicationContext, eventName, eventValues?.toHashMap()
            )
        } catch (e: Exception) {
            Log.e(TAG, "logEvent failed for '$eventName'", e)
        }
    }

    /**
     * Exceptions from getJSModule or emit are not caught here; they propagate to the service's
     * deliver, which counts them as a failed attempt.
     */
    private fun sendEvent(eventName: String, data: String) {
        Log.d(TAG, "Sending event $eventName: $data")
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }
}
