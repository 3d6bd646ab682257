/*
 * Decides whether the notification permission prompt may be shown now, from three values in the
 * SDK preferences: the flag and interval that NotificationPromptLauncher stores, and the last
 * request time that NotificationPermissionRequester writes. The preference reads run on the
 * caller's dispatcher; only the decision and callback move to Main.
 */
package com.minolin.tapsdk.internal.notifications

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retrieves the notification permission prompt state from SharedPreferences,
 * then invokes the callback on the main thread.
 * It only answers:
 * 1. May the SDK prompt for permission?
 * 2. Has it asked recently enough to suppress another ask? (last prompt time + re-prompt interval)
 * @param activity The activity context
 * @param callback Callback function to be called with the permission state.
 * Called on the main thread. Parameter is `true` if ready to prompt, `false` otherwise.
 */
suspend fun loadPermissionState(activity: Activity, callback: (Boolean) -> Unit) {
    val sharedPreferences = activity.getSharedPreferences("com.minolin.tapsdk.internal.tap_research_preferences", Activity.MODE_PRIVATE)
    // With missing keys, prompting is off, and the last time and interval read as 0, so there is
    // no cool-down.
    val canPrompt = sharedPreferences.getBoolean("notification_can_prompt", false)
    // Written by NotificationPermissionRequester after each request, whether or not permission was
    // granted.
    val lastPromptDate = sharedPreferences.getLong("last_notification_permission_request_millis", 0)
    // If the clock is set back before the last prompt, now minus the last time is negative, which
    // is below any positive interval and keeps the cool-down on.
    val intervalMillis = sharedPreferences.getLong("notification_reprompt_interval_millis", 0)
    // Example: last prompt at 1000 and interval 500 give a cool-down at now = 1400 (400 < 500) but
    // none at now = 1600.
    val inCoolDownInterval = System.currentTimeMillis() - lastPromptDate < intervalMillis

    // Invoke callback on the main thread
    withContext(Dispatchers.Main) {
        // readyForPrompt means we can ask the user for permission again
        val readyForPrompt = canPrompt && !inCoolDownInterval
        // Runs on the main thread, so the callback may touch the UI.
        callback(readyForPrompt)
    }
}
