package com.renbenix.native_modules

import android.app.Activity
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.renbenix.JsSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JS hides and shows the status bar of the current activity through `SystemBarsModule`. */
@RunWith(RobolectricTestRunner::class)
class SystemBarsModuleTest {
  private lateinit var js: JsSide
  private lateinit var bars: SystemBarsModule
  private lateinit var activity: Activity

  @Before
  fun setUp() {
    js = JsSide()
    bars = js.module("SystemBarsModule")
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    js.context.onHostResume(activity)
  }

  @After
  fun tearDown() = js.close()

  private fun statusBarRequested() =
      activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0

  private fun setHidden(hidden: Boolean) {
    bars.setStatusBarHidden(hidden)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun hidesAndShowsTheStatusBar() {
    setHidden(true)
    assertFalse(statusBarRequested())
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        activity.window.insetsController!!.systemBarsBehavior)

    setHidden(false)
    assertTrue(statusBarRequested())
  }

  @Test
  fun aFinishingActivityIsLeftAlone() {
    setHidden(true)
    activity.finish()

    setHidden(false)

    assertFalse(statusBarRequested())
  }
}
