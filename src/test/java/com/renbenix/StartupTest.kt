package com.renbenix

import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.shell.MainReactPackage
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

    assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun packageListGivesReactNativeTheAppsModulesAndViews() {
    JsSide().use { js ->
      val onDemand = js.app.packages().filter { it !is MainReactPackage }.filterIsInstance<ViewManagerOnDemandReactPackage>()
          .flatMap { pkg -> pkg.getViewManagerNames(js.context).orEmpty().map { pkg.createViewManager(js.context, it)!!.name } }

      assertEquals(
          setOf("NativeAttributionModule", "MDAttributionModule", "RotationDrawGate", "WidgetBridge",
              "SystemBarsModule", "ScreenRecordingDetectorModule", "VeplayerModule"),
          js.modules.map { it.name }.toSet())
      assertEquals(setOf("RNFocusableView", "RNFocusBlockView", "RCTText", "VeplayerView"),
          (js.viewManagers.map { it.name } + onDemand).toSet())
    }
  }
}
