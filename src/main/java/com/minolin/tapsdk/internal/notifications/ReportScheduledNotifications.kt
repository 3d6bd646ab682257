/*
 * Collects the notification items held in the tags of enqueued WorkManager jobs and passes them to
 * SdkController in one call. Each job carries the group tag, the worker class name tag that
 * WorkManager adds, and a tag holding the item as JSON, which is decoded back here.
 */
package com.minolin.tapsdk.internal.notifications

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.models.TRNotificationItem

/**
 * Coroutine that reports all scheduled MinoLin notifications to the SDK.
 */
suspend fun reportScheduledNotifications(context: Context) {
    try {
        // get() blocks on the future, so the coroutine's thread waits until WorkManager answers.
        val workInfos = WorkManager.getInstance(context)
            .getWorkInfosByTag("com.minolin.tapsdk.TR_Notification").get()
        val notificationItems = ArrayList<TRNotificationItem>()
        // With no work at all the SDK is not called; with work but none enqueued, it gets an empty
        // list.
        if (workInfos.isNotEmpty()) {
            for (workInfo in workInfos) {
                // Only ENQUEUED work counts; running, finished and cancelled work is left out.
                if (workInfo.state == WorkInfo.State.ENQUEUED) {
                    // Stays null when a job has only the two known tags, and such a job is then
                    // left out of the report.
                    var item: TRNotificationItem? = null
                    // the first tag other than the group tag and the worker's class-name tag holds the
                    // notification item
                    for (tag in workInfo.tags) {
                        // workInfo.tags is a set, so with more than one other tag, which one is
                        // decoded depends on the set's iteration order.
                        if (tag == "com.minolin.tapsdk.TR_Notification" || tag == NotificationWorker::class.java.name) {
                            continue // ignore tag
                        }
                        item = NotificationUtils.json.decodeFromString(
                            TRNotificationItem.serializer(),
                            tag
                        )
                        // Only the first tag other than the group tag is decoded, the same rule
                        // NotificationWorker uses.
                        break
                    }
                    if (item != null) {
                        notificationItems.add(item)
                    }
                }
            }
            // Five jobs of which two are enqueued, one of those without an item tag, report a list
            // of one item.
            SdkController.reportScheduledNotifications(notificationItems)
        }
    } catch (t: Throwable) {
        // Any failure, including a tag that does not decode, drops the whole report for this call.
        NotificationDeviceLogger.logWithDeviceInfo("reportScheduledNotifications failed: ${t.message}")
    }
}
