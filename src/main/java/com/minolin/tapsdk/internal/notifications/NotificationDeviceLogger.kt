/*
 * Sends a message to the remote logger under the NotificationHelper tag, with the device
 * manufacturer, model and API level appended in brackets.
 */
package com.minolin.tapsdk.internal.notifications

import android.os.Build
import com.minolin.tapsdk.internal.utils.RemoteLogger

object NotificationDeviceLogger {
    fun logWithDeviceInfo(message: String) {
        // Spaces become hyphens so manufacturer and model each stay one space-free word.
        val manufacturer: String = Build.MANUFACTURER.replace(' ', '-')
        val model: String = Build.MODEL.replace(' ', '-')
        val deviceDetails = "$manufacturer $model api: ${Build.VERSION.SDK_INT}"
        RemoteLogger.logRemote(
            tag = "NotificationHelper",
            message = "$message [$deviceDetails]",
        )
    }
}
