package com.minolin.tapsdk.internal.notifications

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager

/**
 * Coroutine that cancels all scheduled and currently-displayed MinoLin offer notifications.
 * The scheduled ones are cancelled by work tag, whereas the displayed ones are cancelled by notification tag.
 */
suspend fun cancelOffersNotifications(context: Context) {
    try {
        // Cancel scheduled notifications by work tag
        WorkManager.getInstance(context)
            .cancelAllWorkByTag("com.minolin.tapsdk.TR_Notification")
        // Cancel any currently-displayed offer notifications by tag
        val notificationManager =
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Only tagged notifications are checked; the worker tags offers "…TR_offers_tag_<id>",
        // which the contains check matches.
        for (sbn in notificationManager.activeNotifications) {
            if (sbn.tag != null) {
                if (sbn.tag.contains("com.minolin.tapsdk.TR_offers_tag")) {
                    // Cancelling needs both the tag and the id to match the posted notification.
                    notificationManager.cancel(sbn.tag, sbn.id)
                }
            }
        }
    } catch (t: Throwable) {
        // An exception stops the loop partway; it is logged and not rethrown.
        NotificationDeviceLogger.logWithDeviceInfo("cancelAllOffersNotifications failed: ${t.message}")
    }
}
