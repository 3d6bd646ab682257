/*
 * Checks two things. The splash hands off to MainActivity. The app's package list gives React
 * Native the expected native module names and, through lazy lookup, the expected view manager
 * class for each view name.
 */
package com.renbenix

import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.uimanager.ViewManager
import com.renbenix.native_modules.focusable.RNFocusBlockViewManager
import com.renbenix.native_modules.focusable.RNFocusableViewManager
import com.renbenix.native_modules.textdecoration.DecorationSafeTextViewManager
import com.volcengine.reactnative.veplayer.VeplayerViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
  @Test
  fun splashHandsOnToMainActivityAndFinishes() {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    // nextStartedActivity is the intent the splash started during setup(); its component names the
    // target activity.
    assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun packageListGivesReactNativeTheAppsModulesAndViews() {
    // use closes the JsSide, and so its static Arguments mock, even when an assertion fails.
    JsSide().use { js ->
      assertEquals(
          setOf("NativeAttributionModule", "MDAttributionModule", "RotationDrawGate", "WidgetBridge",
              "SystemBarsModule", "ScreenRecordingDetectorModule", "VeplayerModule"),
          js.modules.map { it.name }.toSet())
      // the host resolves view managers lazily, by the names the packages list
      assertTrue(js.app.reactNativeHost.lazyViewManagersEnabled)
      // Names are collected over all on-demand packages; a package that returns a null list counts
      // as having none.
      val names = js.app.packages().filterIsInstance<ViewManagerOnDemandReactPackage>()
          .flatMap { it.getViewManagerNames(js.context).orEmpty() }
      mapOf("RCTText" to DecorationSafeTextViewManager::class.java, "RNFocusableView" to RNFocusableViewManager::class.java,
          "RNFocusBlockView" to RNFocusBlockViewManager::class.java, "VeplayerView" to VeplayerViewManager::class.java)
          .forEach { (name, manager) ->
            assertTrue(name in names)
            // Each lookup makes a new manager through the first package that answers to the name.
            assertEquals(manager, js.viewManager<ViewManager<*, *>>(name).javaClass)
          }
    }
  }
}
