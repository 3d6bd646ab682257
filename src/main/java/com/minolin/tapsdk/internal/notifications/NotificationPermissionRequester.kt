/*
 * Asks the system for the notification permission when told to, and records when it asked, so
 * loadPermissionState can enforce the re-prompt cool-down. The outcome is not read from the
 * activity's permission result callback. Instead, a background coroutine polls the granted state
 * for up to nine seconds and then writes last_notification_permission_request_millis.
 */
package com.minolin.tapsdk.internal.notifications

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Called with whether notification permission should be asked for. When false, nothing happens.
 */
class NotificationPermissionRequester(val activity: Activity) : (Boolean) -> Unit {
    override fun invoke(shouldRequest: Boolean) {
        if (shouldRequest) {
            // The request code only matters to an onRequestPermissionsResult override; this class
            // learns the outcome by polling instead.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                2345431, // Unique request code to identify the result
            )
            // Polls for up to nine seconds until the permission is granted, then records the request time
            CoroutineScope(Dispatchers.IO).launch {
                // The coroutine is not tied to the activity's lifecycle, so polling and the
                // timestamp write continue after the activity closes.
                try {
                    var hasPermission = false
                    var count = 0
                    // Stops at the first granted check or after nine one-second waits. The
                    // timestamp below is written in both cases, whether or not permission was
                    // granted.
                    while (!hasPermission && count < 9) {
                        // Each check waits a second first; a grant at 2.5 s is seen at the third
                        // check, so the loop ends after about 3 s.
                        delay(1000)
                        // A denial is never detected here; the loop simply runs until nine checks
                        // are done.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            hasPermission = true
                        }
                        count++
                    }
                    // The stored time marks the end of polling, up to nine seconds after the
                    // dialog opened, rather than the moment of the request.
                    try {
                        val preferences = activity.getSharedPreferences(
                            "com.minolin.tapsdk.internal.tap_research_preferences",
                            Context.MODE_PRIVATE,
                        )
                        // commit() writes synchronously. That is acceptable here because this
                        // coroutine runs on the IO dispatcher.
                        preferences
                            .edit()
                            .putLong("last_notification_permission_request_millis", System.currentTimeMillis())
                            .commit()
                    } catch (t: Throwable) {
                        // Ignore
                    }
                } catch (t: Throwable) {
                    // Ignore
                }
            }
        }
    }
}
