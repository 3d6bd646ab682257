/*
 * Starts the SDK for NotificationWorker and signals the given lock when the start ends either way.
 * Both outcomes call notify once, so one thread waiting on the same object can go on and check the
 * SDK state itself. The lock comes from the caller, so the waiter must wait on that very object.
 */
package com.minolin.tapsdk.internal.notifications

import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.models.TRError

/**
 * Initializes the SDK from the worker's application context. It then wakes one thread waiting on
 * lock, whether initialization succeeds or fails.
 */
internal class NotificationWorkerSdkStarter(private val worker: NotificationWorker, private val lock: Any) : (String, String) -> Unit {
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
        val context = worker.applicationContext
        SdkController.initializeSdk(
            apiToken,
            userIdentifier,
            context,
            null,
            { error -> notifyLockOnError(lock, error) },
            { notifyLock(lock) },
            null,
            null,
        )
    }

    companion object {
        private fun notifyLock(lock: Any) {
            // notify() must be called while holding the lock's monitor, otherwise it throws
            // IllegalMonitorStateException.
            synchronized(lock) {
                (lock as Object).notify()
            }
        }

        private fun notifyLockOnError(
            lock: Any,
            error: TRError,
        ) {
            // The error itself is not used; only the wakeup matters.
            notifyLock(lock)
        }
    }
}
