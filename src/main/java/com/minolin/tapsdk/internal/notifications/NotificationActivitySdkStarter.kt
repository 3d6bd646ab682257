/*
 * Starts the SDK for TRNotificationActivity and wakes the thread that awaitSdkAndRunCommand parks
 * on activity.lock. Because only success notifies, a failed start leaves that waiter to its
 * six-second timeout. After the timeout, the state check sends the user to the app launcher.
 */
package com.minolin.tapsdk.internal.notifications

import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.models.TRError

/**
 * Unlike the worker variant, a failed initialization never notifies activity.lock. A waiting
 * thread wakes only on success.
 */
internal class NotificationActivitySdkStarter(private val activity: TRNotificationActivity) : (String, String) -> Unit {
    override fun invoke(
        apiToken: String,
        userIdentifier: String,
    ) {
        startSdk(apiToken, userIdentifier)
    }

    fun startSdk(
        apiToken: String,
        userIdentifier: String,
    ) {
        // The application context, so the SDK keeps no reference to the activity itself.
        val context = activity.applicationContext
        SdkController.initializeSdk(
            apiToken,
            userIdentifier,
            context,
            null,
            { error -> ignoreError(error) },
            { notifyActivityLock(activity) },
            null,
            null,
        )
    }

    companion object {
        /**
         * The error is dropped; the waiting side relies on its wait timeout instead.
         */
        private fun ignoreError(error: TRError) {}

        private fun notifyActivityLock(activity: TRNotificationActivity) {
            // notify() needs the monitor held. Any throwable it raises is dropped so the callback
            // never fails.
            synchronized(activity.lock) {
                try {
                    (activity.lock as Object).notify()
                } catch (ignored: Throwable) {
                    // ignore
                }
            }
        }
    }
}
