package com.renbenix

import org.robolectric.RuntimeEnvironment
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.BridgeReactContext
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
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = BridgeReactContext(app)
    val modules = mutableSetOf<String>()
    val views = mutableSetOf<String>()
    for (pkg in app.packages().filter { it !is MainReactPackage }) {
      pkg.createNativeModules(context).mapTo(modules) { it.name }
      pkg.createViewManagers(context).mapTo(views) { it.name }
      if (pkg is ViewManagerOnDemandReactPackage) {
        pkg.getViewManagerNames(context)?.forEach { views += pkg.createViewManager(context, it)!!.name }
      }
    }

    assertEquals(
        setOf("NativeAttributionModule", "MDAttributionModule", "RotationDrawGate", "WidgetBridge",
            "SystemBarsModule", "ScreenRecordingDetectorModule", "VeplayerModule"),
        modules)
    assertEquals(setOf("RNFocusableView", "RNFocusBlockView", "RCTText", "VeplayerView"), views)
  }
}
