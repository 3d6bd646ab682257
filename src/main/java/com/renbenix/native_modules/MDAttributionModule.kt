/*
 * Relays attribution results from native code to JavaScript as device events, and lets JavaScript
 * tell the application it is ready. Native callers use the four notify methods, each passing a
 * fixed event name and the JSON string to sendEvent.
 */
package com.renbenix.native_modules

import android.util.Log
import com.renbenix.MainApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

@ReactModule(name = "MDAttributionModule")
class MDAttributionModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    // JavaScript finds the module by this string, so it must stay equal to the annotation name.
    return "MDAttributionModule"
  }

  /**
   * This has no ReactMethod annotation, so only native code can call it, not JavaScript.
   */
  fun notifyConversionDataSuccess(dataJson: String) {
    sendEvent("ConversionDataSuccess", dataJson)
  }

  fun notifyAppOpenAttribution(dataJson: String) {
    sendEvent("AppOpenAttribution", dataJson)
  }

  fun notifyConversionDataFailure(dataJson: String) {
    sendEvent("ConversionDataFailure", dataJson)
  }

  fun notifyAppOpenAttributionFailure(dataJson: String) {
    sendEvent("AppOpenAttributionFailure", dataJson)
  }

  @ReactMethod
  fun notifyReactNativeReady() {
    // The cast throws if the application class is not MainApplication.
    val application = reactApplicationContext.applicationContext as MainApplication
    application.setReactNativeReady()
  }

  // Forwards the given attribution payload to JS as a device event
  private fun sendEvent(eventName: String, dataJson: String) {
    // The full payload is written to the debug log before it is sent.
    Log.d("MDAttribution", dataJson)
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, dataJson)
  }
}
