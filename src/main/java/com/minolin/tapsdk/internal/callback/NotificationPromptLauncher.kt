/*
 * Stores the notification prompt configuration in the SDK preferences, then runs the permission
 * request action on the main thread. loadPermissionState reads notification_can_prompt and the
 * interval from the same file and keys, so this store has to happen before a prompt check can see
 * the new values.
 */
package com.minolin.tapsdk.internal.callback

import android.content.Context
import com.minolin.tapsdk.internal.models.TRNotificationOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NotificationPromptLauncher(
    private val context: Context,
    private val promptConfiguration: TRNotificationOptions,
    private val action: RequestPostNotificationPermission
){

    /**
     * Suspends while switching to Main, so it needs a coroutine; the commit itself runs on the
     * caller's dispatcher.
     */
    suspend operator fun invoke() {
        // commit() writes synchronously, so both values are stored before the action runs. The
        // interval is stored in milliseconds, e.g. 30 seconds becomes 30000.
        context.getSharedPreferences("com.minolin.tapsdk.internal.tap_research_preferences", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("notification_can_prompt", promptConfiguration.canPrompt)
            .putLong("notification_reprompt_interval_millis", promptConfiguration.repromptIntervalSeconds * 1000L)
            .commit()

        // The action always runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            action()
        }
    }
}
