/*
 * Subclasses MainApplication only to put SoLoader and React Native's feature flags into test mode
 * before the normal start-up runs.
 */
package com.renbenix

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.SoLoader

/**
 * The app as the tests start it (robolectric.properties names it): React Native's native libraries cannot load on a
 * JVM, so SoLoader is put in its test mode and React Native's feature flags are read from its own Java defaults
 * (as its tests do) before MainApplication starts; all the rest is MainApplication's own.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
    // Called last, so both test settings are in place for all of MainApplication's start-up.
    super.onCreate()
  }
}
