/*
 * Registers the app's native modules and two focus view managers with React Native, and looks the
 * managers up by name on demand.
 */
package com.renbenix.native_modules

import com.bramebex.NativeAttributionModule
import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.renbenix.MainApplication
import com.renbenix.native_modules.focusable.RNFocusBlockViewManager
import com.renbenix.native_modules.focusable.RNFocusableViewManager

/** The app's own native modules and view managers. */
class AppPackage : ReactPackage, ViewManagerOnDemandReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    (reactContext.applicationContext as? MainApplication)?.reactContext = reactContext
    return listOf(
        NativeAttributionModule(reactContext),
        MDAttributionModule(reactContext),
        RotationDrawGateModule(reactContext),
        WidgetBridgeModule(reactContext),
        SystemBarsModule(reactContext),
        ScreenRecordingDetectorModule(reactContext),
    )
  }

  /**
   * Builds fresh instances on every call, and both name lookups below go through it.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      listOf(RNFocusableViewManager(), RNFocusBlockViewManager())

  override fun getViewManagerNames(reactContext: ReactApplicationContext): Collection<String> =
      createViewManagers(reactContext).map { it.name }

  override fun createViewManager(reactContext: ReactApplicationContext, viewManagerName: String): ViewManager<*, *>? =
      createViewManagers(reactContext).firstOrNull { it.name == viewManagerName }
}
