/*
 * Drives MainActivity and the RotationDrawGate module through rotations and asks the decor view
 * whether the next frame would be drawn. rotate() turns the device, layOut() gives the window its
 * new size, and jsLaysOut() plays JS's answer by reporting a size and then firing the Fabric mount
 * listeners. held() reads the gate's decision. The main looper is paused, so delays such as the
 * settle time or the cap pass only when a test idles it for that long.
 */
package com.renbenix.native_modules

import android.os.Looper
import android.view.View.MeasureSpec
import android.view.ViewGroup
import com.facebook.react.bridge.JavaOnlyMap
import com.renbenix.JsSide
import com.renbenix.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * The rotation gate: `MainActivity` binds its root and reports rotations (its manifest entry routes them to
 * `onConfigurationChanged`), JS reports its layout through `RotationDrawGate.reportLayout`, and the gate holds drawing
 * between the two.
 */
@RunWith(RobolectricTestRunner::class)
class RotationDrawGateModuleTest {
  private lateinit var js: JsSide
  private lateinit var gate: RotationDrawGateModule
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var activity: MainActivity
  private lateinit var root: ViewGroup
  private val looper get() = shadowOf(Looper.getMainLooper())

  @Before
  fun setUp() {
    js = JsSide()
    gate = js.module("RotationDrawGate")
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    activity = controller.get()
    // The root view MainActivity set as its content, which layOut measures and lays out.
    root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    // Runs what start-up posted; the events are cleared next so each test sees only its own.
    looper.idle()
    js.events.clear()
  }

  @After
  fun tearDown() {
    // The activity is torn down before the JsSide's static mock is released.
    controller.pause().stop().destroy()
    js.close()
  }

  /** The window is laid out at its current size; returns that size (px = dp at this density). */
  private fun layOut(): Pair<Double, Double> {
    val bounds = activity.windowManager.currentWindowMetrics.bounds
    // Exact specs force the root to the window's bounds, whatever its layout params ask for.
    root.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY))
    root.layout(0, 0, bounds.width(), bounds.height())
    return bounds.width().toDouble() to bounds.height().toDouble()
  }

  /** JS commits a layout of this size, and Fabric mounts it. */
  private fun jsLaysOut(size: Pair<Double, Double>) {
    gate.reportLayout(size.first, size.second)
    // Calls whatever mount listeners the gate registered; without Fabric there are none, and this
    // does nothing.
    js.mounted()
    looper.idle()
  }

  private fun rotate(to: String) {
    // A qualifier with a leading + changes only the orientation of the current configuration.
    RuntimeEnvironment.setQualifiers(to)
    // Delivered to the same activity instance, so activity and root stay valid across rotations.
    controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
  }

  /** Whether the next frame is held back. */
  private fun held() = activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()

  @Test
  fun holdsDrawingAfterARotationUntilJsLaysOutTheNewSize() {
    jsLaysOut(layOut())

    rotate("+land")

    assertTrue(held())
    val size = js.events.single { it.first == RotationDrawGate.WINDOW_SIZE_EVENT }.second as JavaOnlyMap
    // The landscape size in dp, with width and height swapped from the portrait window; px equal
    // dp at this density.
    assertEquals(470.0, size.getDouble("width"), 0.01)
    assertEquals(320.0, size.getDouble("height"), 0.01)
    val landscape = layOut()
    assertTrue(held()) // the window has its new size, JS has not laid it out yet
    jsLaysOut(landscape)
    // The sizes match now, but the gate keeps holding for a short settle before it releases.
    assertTrue(held()) // settles shortly after
    looper.idleFor(Duration.ofMillis(100))
    assertFalse(held())
    assertEquals(listOf(RotationDrawGate.WINDOW_SIZE_EVENT, RotationDrawGate.SETTLED_EVENT), js.eventNames())
    assertEquals(1, js.mountListeners.size) // one mount listener, however many reports
  }

  @Test
  fun unansweredRotationIsReleasedAtTheCapAndTheNextOneIsNotHeld() {
    jsLaysOut(layOut())
    rotate("+land")
    val landscape = layOut()

    // 1300 ms passes the gate's cap with no JS report, so the hold ends without a settled event.
    looper.idleFor(Duration.ofMillis(1300))
    assertFalse(held())
    assertFalse(js.eventNames().contains(RotationDrawGate.SETTLED_EVENT))
    jsLaysOut(landscape) // late answer ends the run
    assertEquals(RotationDrawGate.SETTLED_EVENT, js.eventNames().last())

    rotate("+port")
    assertFalse(held()) // JS was slow last time
    jsLaysOut(layOut()) // quick answer this time

    rotate("+land")
    // After a quick answer, the gate holds again on the next rotation.
    assertTrue(held())
    jsLaysOut(layOut())
    looper.idleFor(Duration.ofMillis(100))
    assertFalse(held())
  }

  @Test
  fun aZeroSizeReportDoesNotEndTheHoldAndWithoutFabricReportsGoStraightToTheGate() {
    // Set before the first report, so getFabricUIManager answers null and the gate never registers
    // a mount listener.
    js.fabricRunning = false
    jsLaysOut(layOut())
    rotate("+land")
    val landscape = layOut()

    // A 0×0 report is not taken as the new layout.
    jsLaysOut(0.0 to 0.0)
    assertTrue(held())

    jsLaysOut(landscape)
    looper.idleFor(Duration.ofMillis(100))
    assertFalse(held())
    assertEquals(RotationDrawGate.SETTLED_EVENT, js.eventNames().last())
    assertEquals(0, js.mountListeners.size)
  }
}
