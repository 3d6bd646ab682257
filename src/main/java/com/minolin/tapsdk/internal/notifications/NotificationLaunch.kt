/*
 * Waits on the activity's lock for the SDK starter's signal. It then either launches the
 * notification's command on an IO coroutine or falls back to the app launcher. The wait ends on
 * notify, after 6000 ms, or on a spurious wakeup; the SDK state, not the wakeup, decides the
 * branch.
 */
package com.minolin.tapsdk.internal.notifications

import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.state.SdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The command runs at most once per activity when the SDK is ready; otherwise the app launcher
 * opens and this activity closes.
 */
internal suspend fun awaitSdkAndRunCommand(activity: TRNotificationActivity) {
    // Give the SDK up to 6 seconds to signal on the lock before checking its state
    synchronized(activity.lock) { try { (activity.lock as java.lang.Object).wait(6000L) } catch (t: Throwable) { } }
    if (SdkController.stateHolder.state == SdkState.initialized) {
        val item = activity.notificationItem
        // A null item starts nothing, and the commandStarted flag stops a second runner.
        if (item != null && !activity.commandStarted) {
            activity.commandStarted = true
            CoroutineScope(Dispatchers.IO).launch { runNotificationActivityCommand(activity, item) }
        }
    } else {
        // Marking commandStarted here also stops a later call of this function from starting the
        // command.
        activity.commandStarted = true
        TRNotificationActivity.startAppLauncherActivity(activity)
        activity.finish()
    }
}
