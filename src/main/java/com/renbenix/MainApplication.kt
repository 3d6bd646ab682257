package com.renbenix

import android.app.Application
import com.bramebex.NativeAttributionService
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.renbenix.native_modules.AppPackage
import com.renbenix.native_modules.textdecoration.TextDecorationFixPackage
import com.volcengine.reactnative.veplayer.VeplayerPackage

open class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = packages()

        override fun getUseDeveloperSupport(): Boolean = false

        override fun getLazyViewManagersEnabled(): Boolean = true

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /** The context React Native created the app's own modules with ([AppPackage] sets it). */
  @Volatile
  var reactContext: ReactApplicationContext? = null

  /**
   * The native side of the app as React Native receives it: core modules and the app's. View managers are resolved
   * by name, the first package that makes one wins, so the decoration-safe `RCTText` comes ahead of the core one.
   */
  fun packages(): List<ReactPackage> =
      listOf(TextDecorationFixPackage(), MainReactPackage(), AppPackage(), VeplayerPackage())

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, false)
    NativeAttributionService.getInstance().setup(this, getString(R.string.attribution_dev_key))
  }

  /** JS has mounted: queued attribution events may now be delivered. */
  fun setReactNativeReady() {
    reactContext?.let { NativeAttributionService.getInstance().setReactNativeReady(it) }
  }
}

/**
 * A missing key and a non-String value both give "", which getHash writes as "null".
 */
private fun Map<*, *>.stringOrEmpty(key: String): String = this[key] as? String ?: ""

// Joins the attribution fields with "_", writing "null" for blank ones.
private fun Map<*, *>.getHash(): String = listOf(
    stringOrEmpty("af_status"),
    stringOrEmpty("media_source"),
    stringOrEmpty("adset"),
    stringOrEmpty("af_ad")
)
    .joinToString("_") {
        it.ifBlank { "null" }
    }
