/*
 * Reports to JS whether the current activity's window is being screen recorded, using
 * WindowManager's recording callback on API 35 and later. startObserving registers one callback
 * and resolves its promise with the state at registration time, while later changes arrive as
 * onScreenRecordingStateChanged events carrying an isRecording boolean. recordingCallback and
 * observedWindowManager together describe the single active registration. Adding a callback first
 * removes any previous one, and stopObserving or invalidate removes it. Below API 35
 * startObserving resolves false and nothing is registered.
 */
package com.renbenix.native_modules

import android.os.Build
import android.view.WindowManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/** 
 * On Android API 35+ we use [WindowManager.addScreenRecordingCallback] to detect screen recording.
 * For older API levels screen recording may not be detectable, so we assume no recording.
 */
class ScreenRecordingDetectorModule(private val reactContext: ReactApplicationContext) : 
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "ScreenRecordingDetectorModule"
    private const val SCREEN_RECORDING_STATE_EVENT = "onScreenRecordingStateChanged"
  }

  /**
   * Non-null only while a callback is registered, always paired with the WindowManager it was
   * registered on.
   */
  private var recordingCallback: java.util.function.Consumer<Int>? = null
  /**
   * Kept so removal uses the same WindowManager even if the current activity has changed since.
   */
  private var observedWindowManager: WindowManager? = null

  override fun getName(): String = NAME

  @ReactMethod
  fun addListener(eventName: String) {
    // Required for NativeEventEmitter
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required for NativeEventEmitter
  }

  @ReactMethod
  fun startObserving(promise: Promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      promise.resolve(addRecordingCallback())
    } else {
      // Below API 35 WindowManager.addScreenRecordingCallback is not available
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun stopObserving() {
    // Below API 35 no callback can have been registered, and the removal method is not available
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      removeRecordingCallback()
    }
  }

  override fun invalidate() {
    // A reload or teardown without stopObserving still removes the callback.
    stopObserving()
    super.invalidate()
  }

  private fun addRecordingCallback(): Boolean {
    // Clearing the prior registration first means repeated startObserving calls never leave two
    // callbacks active.
    removeRecordingCallback()

    // With no activity or window manager this returns false, and the earlier removal leaves
    // nothing registered.
    val activity = reactContext.currentActivity ?: return false
    val windowManager = activity.windowManager ?: return false
    // Any state other than SCREEN_RECORDING_STATE_VISIBLE is reported as not recording.
    val recordingStateCallback = java.util.function.Consumer<Int> { state ->
      val isRecording = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
      emitRecordingState(isRecording)
    }

    // Callbacks run on the main executor. The returned initial state is only returned to the
    // promise, not emitted as an event.
    val initialState =
      windowManager.addScreenRecordingCallback(reactContext.mainExecutor, recordingStateCallback)

    recordingCallback = recordingStateCallback
    observedWindowManager = windowManager
    return initialState == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
  }

  private fun removeRecordingCallback() {
    // Both fields are reset together, so a second call finds no callback and returns early.
    val callback = recordingCallback ?: return
    val manager = observedWindowManager
    if (manager != null) {
      manager.removeScreenRecordingCallback(callback)
    }
    recordingCallback = null
    observedWindowManager = null
  }

  /**
   * Event payload has the shape { isRecording: boolean }.
   */
  private fun emitRecordingState(isRecording: Boolean) {
    val params: WritableMap = Arguments.createMap()
    params.putBoolean("isRecording", isRecording)
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(SCREEN_RECORDING_STATE_EVENT, params)
  }
}
