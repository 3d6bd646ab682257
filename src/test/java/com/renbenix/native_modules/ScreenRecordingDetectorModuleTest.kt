/*
 * Exercises ScreenRecordingDetectorModule by resuming a plain activity and starting or stopping
 * observation. It then calls the platform's screen-recording callback notifier by reflection, as
 * the window manager would. Each report is delivered on the main looper, and the module's device
 * events are read back from JsSide as isRecording booleans.
 */
package com.renbenix.native_modules

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.renbenix.JsSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** JS observes screen recording (API 35) through `ScreenRecordingDetectorModule`; the test plays the system's reports. */
@RunWith(RobolectricTestRunner::class)
class ScreenRecordingDetectorModuleTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own JsSide, closed in
   * tearDown.
   */
  private val js = JsSide()
  private val detector: ScreenRecordingDetectorModule = js.module("ScreenRecordingDetectorModule")

  @After
  fun tearDown() {
    // Ends any observation left running before the JsSide closes; stopping when nothing is running
    // is allowed, as the second test shows.
    detector.stopObserving()
    js.close()
  }

  /**
   * onHostResume makes the new activity the context's current activity, which startObserving
   * needs.
   */
  private fun resume() = js.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

  private fun start() = mock(Promise::class.java).also { detector.startObserving(it) }

  /** The window manager service tells the app's process that its windows are (not) visible in a recording. */
  private fun systemReports(visible: Boolean) {
    val callbacks = Class.forName("android.view.ScreenRecordingCallbacks")
    val instance = callbacks.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
    // When the platform singleton has no notifier yet, the report is dropped.
    val notifier = callbacks.getDeclaredField("mCallbackNotifier").apply { isAccessible = true }.get(instance) ?: return
    Class.forName("android.window.IScreenRecordingCallback")
        .getMethod("onScreenRecordingStateChanged", Boolean::class.javaPrimitiveType).invoke(notifier, visible)
    // Runs any main-thread work the report caused before the events are read.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun recordingEvents() =
      js.events.filter { it.first == "onScreenRecordingStateChanged" }.map { (it.second as JavaOnlyMap).getBoolean("isRecording") }

  @Test
  fun reportsRecordingStartingAndStopping() {
    resume()
    // Not recording when observation starts, so the promise resolves false.
    verify(start()).resolve(false)

    systemReports(true)
    systemReports(false)

    assertEquals(listOf(true, false), recordingEvents())
  }

  @Test
  fun onlyAStartedObservationReportsAndStartingAgainKeepsOneCallback() {
    detector.stopObserving() // before any start
    verify(start()).resolve(false) // no activity yet: nothing to observe
    systemReports(true)
    assertEquals(emptyList<Boolean>(), recordingEvents())

    resume()
    // Started twice, yet the single report below yields only one event.
    start()
    start()
    systemReports(true)
    assertEquals(listOf(true), recordingEvents())

    detector.stopObserving()
    systemReports(false)
    assertEquals(listOf(true), recordingEvents())
  }
}
