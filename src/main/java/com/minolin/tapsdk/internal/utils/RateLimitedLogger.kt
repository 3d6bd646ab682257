/*
 * Forwards log messages either to the web view manager as SDK log events or to RemoteLogger,
 * capped at 20 per 60-second window. When a tag is stored and a manager exists, it runs a page
 * health check on the main thread and sends through the page if healthy, otherwise remotely. The
 * window fields are shared state, updated after each send either inside the asynchronous health
 * callback or directly on the calling thread.
 */
package com.minolin.tapsdk.internal.utils

import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.state.EventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object RateLimitedLogger {
    /**
     * 0 means no window is open; the next counted send sets it.
     */
    private var windowStartMillis: Long = 0
    private var messageCount = 0

    fun logRateLimited(tag: String, message: String) {
        val timeInMillis = System.currentTimeMillis()
        // A message is dropped only inside an open window after 20 counted sends; for example, a
        // 21st call 30 s after the window opened returns here. Counts change only after a send, so
        // calls made while a health check is pending are not yet counted.
        val inWindow = timeInMillis - windowStartMillis < 60000
        if (inWindow && messageCount >= 20) {
            return
        }

        if (SdkController.tagStored && SdkController.webViewManager != null) {
            // Captured once, so the callback uses this manager even if the controller's field
            // changes later.
            val orcaManager = SdkController.webViewManager!!
            CoroutineScope(Dispatchers.Main).launch {
                orcaManager.checkOrcaHealth { orcaIsOk, _ ->
                    if (orcaIsOk) {
                        val sdkEventDetail = SdkEventDetail(
                            "$tag $message",
                            "ShowContentLogger"
                        )
                        orcaManager.captureSdkError(
                            sdkEventDetail,
                            EventType.LOG,
                            uncaughtError = false
                        )
                        // A send 61 s after the window opened resets both fields. The increment
                        // then leaves windowStartMillis 0 and messageCount 1, and the next send
                        // opens a new window with the count at 2.
                        if (windowStartMillis == 0L) {
                            windowStartMillis = System.currentTimeMillis()
                        } else if (System.currentTimeMillis() - windowStartMillis > 60000) {
                            windowStartMillis = 0
                            messageCount = 0
                        }
                        messageCount++
                    } else {
                        // If the health check reports the page down, the message goes straight to
                        // the remote endpoint.
                        RemoteLogger.logRemote(tag, message)
                        if (windowStartMillis == 0L) {
                            windowStartMillis = System.currentTimeMillis()
                        } else if (System.currentTimeMillis() - windowStartMillis > 60000) {
                            windowStartMillis = 0
                            messageCount = 0
                        }
                        messageCount++
                    }
                }
            }
        } else {
            // Without a stored tag or a manager, the message goes remote directly and the window
            // is updated synchronously.
            RemoteLogger.logRemote(tag, message)
            if (windowStartMillis == 0L) {
                windowStartMillis = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - windowStartMillis > 60000) {
                windowStartMillis = 0
                messageCount = 0
            }
            messageCount++
        }
    }
}
