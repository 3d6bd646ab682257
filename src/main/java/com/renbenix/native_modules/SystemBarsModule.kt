/*
 * Hides or shows the current activity's status bar at JS request. The change is posted to the UI
 * thread and skipped when the activity is finishing or destroyed. From API 30 (R) it uses the
 * window's WindowInsetsController, and on older versions it uses the fullscreen window flag.
 * Failures are only logged, and JS receives no result.
 */
package com.renbenix.native_modules

import android.os.Build
import android.util.Log
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Hides or shows the status bar of the current activity.
 */
class SystemBarsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun setStatusBarHidden(hidden: Boolean) {
    // The activity is captured on the calling thread; with none, the call is dropped silently.
    val activity = reactApplicationContext.currentActivity ?: return
    UiThreadUtil.runOnUiThread {
      // The activity can finish between capture and the posted block running.
      if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
      try {
        val window = activity.window ?: return@runOnUiThread
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val controller = window.insetsController ?: return@runOnUiThread
          if (hidden) {
            // Set only when hiding, before hide, so a swipe reveals the bar temporarily; showing
            // leaves the behavior unchanged.
            controller.systemBarsBehavior =
              WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsets.Type.statusBars())
          } else {
            controller.show(WindowInsets.Type.statusBars())
          }
        } else {
          @Suppress("DEPRECATION")
          if (hidden) {
            // The fullscreen flag hides the status bar on versions before R.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
          } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
          }
        }
      } catch (e: Exception) {
        Log.e(NAME, "setStatusBarHidden($hidden) failed: ${e.message}", e)
      }
    }
  }

  companion object {
    private const val NAME = "SystemBarsModule"
  }
}
