/*
 * Launches the splash activity as a launcher would, follows the intent it starts, and then tries
 * to bring up each target activity. It prints how far each attempt gets instead of asserting.
 */
package com.renbenix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric (the Android host here) as a launcher would, and prints each screen it reaches.
 * Run: `mvn -B test -Dtest=Start` (README, "Start the program").
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun launch() {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    // The intent the splash passed to startActivity, which Robolectric records instead of running.
    val next = shadowOf(splash).nextStartedActivity
    println("launched ${splash.javaClass.name}; it started ${next.component?.className}; splash finished: ${splash.isFinishing}")
    tryToShow("main screen", next)
    tryToShow("widget link", Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://data?screen=PLAYER&seriesId=1")))
  }

  private fun tryToShow(what: String, intent: Intent) {
    // Resolves through the manifest's intent filters; null when nothing matches, which makes the
    // !! below throw into the catch.
    val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.name
    println("$what: $intent resolves to $resolved")
    try {
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(resolved!!) as Class<Activity>
      val activity = Robolectric.buildActivity(type, intent).setup().get()
      println("$what: ${activity.javaClass.name} is shown")
    } catch (e: Throwable) {
      var cause: Throwable = e
      // Walks to the innermost cause, which is the one printed.
      while (cause.cause != null) cause = cause.cause!!
      println("$what: stops where React Native's native runtime is needed: ${cause.javaClass.name}: ${cause.message}")
    }
  }
}
