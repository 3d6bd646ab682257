/*
 * Provides the RCTText view manager on demand: getViewManagerNames advertises that single name,
 * and createViewManager builds a DecorationSafeTextViewManager only when asked for it. No native
 * modules are exposed.
 */
package com.renbenix.native_modules.textdecoration

import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * This package registers an override of the `RCTText` native component with a
 * decoration-safe subclass.
 */
class TextDecorationFixPackage : ReactPackage, ViewManagerOnDemandReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    /**
     * Left empty because the manager is supplied lazily through createViewManager rather than
     * built up front.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()

    override fun getViewManagerNames(reactContext: ReactApplicationContext): Collection<String> =
        listOf("RCTText")

    override fun createViewManager(reactContext: ReactApplicationContext, viewManagerName: String): ViewManager<*, *>? {
        // Any other name returns null, so this package serves only RCTText.
        return if (viewManagerName == "RCTText") DecorationSafeTextViewManager() else null
    }
}
