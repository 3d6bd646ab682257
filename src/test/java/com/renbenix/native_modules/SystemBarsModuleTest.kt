/*
 * Resumes a plain activity into the JsSide context and calls SystemBarsModule.setStatusBarHidden.
 * It then reads back the window's insets controller: the status-bars bit of its requested visible
 * types, and its system bar behaviour.
 */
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JS hides and shows the status bar of the current activity through `SystemBarsModule`. */
@RunWith(RobolectricTestRunner::class)
class SystemBarsModuleTest {
  private val js = JsSide()
  private val bars: SystemBarsModule = js.module("SystemBarsModule")
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { js.context.onHostResume(it) }

  @After
  fun tearDown() = js.close()

  /**
   * The infix and binds tighter than !=, so this tests the status-bars bit of the mask.
   */
  private fun statusBarRequested() =
      activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0

  private fun setHidden(hidden: Boolean) {
    bars.setStatusBarHidden(hidden)
    // Runs any main-thread work the call posted before the controller is read.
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
    // finish() marks the activity as finishing; its window and insets controller stay readable.
    activity.finish()

    setHidden(false)

    // Still hidden: the show request was not applied to a finishing activity.
    assertFalse(statusBarRequested())
  }
}
