package com.minolin.tapsdk.internal.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.ParameterStore
import kotlin.random.Random

/**
 * Worker that posts an offer notification at the scheduled time.
 *
 * The serialized [TRNotificationItem] is stored as a work tag next to the group tag. At fire
 * time, this worker reads that tag and displays the notification on the SDK's notification
 * channel.
 *
 * ## Initialization order
 *
 * When [SdkController] is neither initialized nor initializing, the worker loads the
 * parameters through [ParameterStore] and waits (up to 20 s) for them before continuing.
 */
class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    /**
     * Posts the notification; errors while building or posting it are logged.
     */
    @Suppress("LongMethod")
    override fun doWork(): Result {
        // The callback below and the wait share this lock, so its notify reaches the waiting
        // worker thread.
        val lock = Object()
        // first ensure that the SDK has been initialized
        if (SdkController.stateHolder.state != SdkState.initialized && SdkController.stateHolder.state != SdkState.initializing) {
            // the callback starts the SDK with the loaded parameters and wakes up the waiting worker
            ParameterStore.loadOrcaParams(applicationContext, NotificationWorkerSdkStarter(this, lock))
            synchronized(lock) {
                // The wait is capped at 20000 ms, so the worker goes on even if the parameters
                // never arrive.
                lock.wait(20000)
            }
        }

        // get the tag representation
        val notificationItem: TRNotificationItem? =
            this.tags.firstNotNullOfOrNull { item ->
                if (item == "com.minolin.tapsdk.TR_Notification" || item == NotificationWorker::class.java.name) {
                    // The group tag and the worker's class-name tag (WorkManager adds it) are
                    // skipped, so only the payload tag is decoded.
                    null // filtered
                } else {
                    NotificationUtils.json.decodeFromString(TRNotificationItem.serializer(), item)
                }
            }
        // With no payload tag nothing is posted, and the work still ends as success.
        if (notificationItem != null) {
            val originContext = applicationContext
            // The bitmap is loaded before the try block; a null result only leaves out the large
            // icon.
            val imgBitmap = NotificationUtils.loadBitmap(originContext, notificationItem.imageUrl)
            try {
                if (NotificationUtils.canShowNotification(originContext, notificationItem)) {
                    // the channel is created before the notification is posted
                    NotificationUtils.createNotificationChannel(originContext)

                    val bundle = Bundle()
                    bundle.putString(
                        "notificationItem",
                        NotificationUtils.json.encodeToString(
                            TRNotificationItem.serializer(),
                            notificationItem,
                        ),
                    )

                    val resultIntent = Intent(originContext, TRNotificationActivity::class.java)
                    resultIntent.putExtras(bundle)
                    // Keeps the transparent tap activity out of the recent tasks list.
                    resultIntent.flags = resultIntent.flags + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    // A different request code for each post gives each notification its own
                    // PendingIntent, so one tap cannot reuse another notification's extras.
                    val resultPendingIntent =
                        PendingIntent.getActivity(
                            originContext,
                            System.currentTimeMillis().toString().hashCode(),
                            resultIntent,
                            PendingIntent.FLAG_IMMUTABLE,
                        )

                    val notificationBuilder =
                        NotificationCompat
                            .Builder(originContext, "com.minolin.tapsdk.offers_notification_channel_id")
                            .setSmallIcon(R.drawable.ic_stat_local_offer)
                            .apply {
                                if (imgBitmap != null) {
                                    setLargeIcon(imgBitmap)
                                }
                            }.setContentTitle(notificationItem.title)
                            .setContentText(notificationItem.body)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true)
                    val notificationManager = NotificationManagerCompat.from(originContext)
                    // The id ranges from 1 to 999998, because the upper bound of nextInt is
                    // exclusive.
                    val notificationId = Random.nextInt(1, 999999)
                    // The "TR_offers_tag_" prefix is what cancelOffersNotifications matches to
                    // remove notifications on screen.
                    notificationManager.notify(
                        "com.minolin.tapsdk.TR_offers_tag_" + notificationId,
                        notificationId,
                        notificationBuilder.build(),
                    )
                    // SEEN is tracked only after notify returned without throwing.
                    NotificationUtils.trackEvent(notificationItem, NotificationEventType.SEEN)
                }
            } catch (t: Throwable) {
                // Failures are logged and not rethrown; the work still returns success, so
                // WorkManager does not retry it.
                NotificationDeviceLogger.logWithDeviceInfo("postOfferNotification $t")
            }
        }

        return Result.success()
    }
}
