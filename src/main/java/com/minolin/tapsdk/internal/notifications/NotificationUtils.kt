/*
 * Shared helpers for local notifications: deciding whether an item may be shown, reporting its
 * events, fetching and disk-caching its image, and setting up the notification channel.
 * canShowNotification runs three checks in order, and on the first that fails it reports one event
 * through trackEvent and returns false. loadBitmap reads from the cache directory when a file
 * exists, otherwise downloads the image and passes it to saveBitmap to fill the cache.
 * channelCreated is process-wide state that makes repeat channel setup calls return early.
 */
package com.minolin.tapsdk.internal.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.ActivityCompat
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.storage.FeatureToggles
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal object NotificationUtils {
    /**
     * Set on the first createNotificationChannel call, so later calls return right away.
     */
    var channelCreated = false

    /**
     * With explicitNulls off, null properties of the item are left out of the encoded JSON instead
     * of being written as null.
     */
    val json = Json { explicitNulls = false }

    fun trackEvent(
        notificationItem: TRNotificationItem,
        eventType: NotificationEventType,
    ) {
        // The item is serialised to a string and parsed back into a JSONObject, so the whole item
        // travels as event data, while the event type supplies the category detail and the
        // message.
        RemoteLogger.logRemote(
            tag = "v4_analytics",
            logCategory = "local_notifications",
            logCategoryDetail = eventType.topicName,
            message = eventType.eventName,
            eventData = JSONObject(json.encodeToString(TRNotificationItem.serializer(), notificationItem)),
        )
    }

    fun canShowNotification(
        context: Context,
        notificationItem: TRNotificationItem,
    ): Boolean {
        // A missing opt-out key counts as enabled.
        val preferences = context.getSharedPreferences("com.minolin.tapsdk.internal.tap_research_preferences", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("tap-notifications-enabled", true)) {
            trackEvent(notificationItem, NotificationEventType.DISABLED_IN_APP)
            return false
        }
        // A notification expires one day after its scheduled date; unparsable dates never expire
        val expired =
            try {
                val formatter: SimpleDateFormat =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                // Parsing is in UTC. A null parse result fails the !! check and, like a format
                // error, ends in the catch as not expired. Example: an item scheduled at epoch ms
                // 1,000,000 expires once the clock passes 87,400,000.
                formatter
                    .parse(notificationItem.scheduledDate)!!
                    .time + 86400000L < System.currentTimeMillis()
            } catch (e: Exception) {
                false
            }
        if (expired) {
            trackEvent(notificationItem, NotificationEventType.EXPIRED)
            return false
        }
        // This is reached only when the item is enabled and unexpired, so each rejected call
        // reports exactly one event.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            trackEvent(
                notificationItem,
                NotificationEventType.DISABLED_IN_SYSTEM_SETTINGS,
            )
            return false
        }
        return true
    }

    fun loadBitmap(
        context: Context,
        url: String?,
    ): Bitmap? {
        if (url.isNullOrBlank()) {
            return null
        }
        var bitmap: Bitmap? = null
        var inputStream: InputStream? = null
        try {
            // The file name comes from the URL's hashCode, so the same URL maps to the same cache
            // file on every call.
            val file = File("${context.cacheDir.path}/tr-${url.hashCode()}.png")
            if (file.exists()) {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                bitmap = BitmapFactory.decodeFile(file.path, options)
            } else {
                val imageUrl = URL(url)
                val httpURLConnection = imageUrl.openConnection() as HttpURLConnection
                httpURLConnection.setDoInput(true)
                httpURLConnection.connect()
                inputStream = httpURLConnection.getInputStream()
                // decodeStream returns null for data it cannot decode. saveBitmap then writes
                // nothing, so the next call downloads again.
                bitmap = BitmapFactory.decodeStream(inputStream)
                saveBitmap(bitmap, file.path)
            }
        } catch (e: Exception) {
            // Any network or decode failure yields null instead of propagating, and the finally
            // block closes the stream either way.
            bitmap = null
        } finally {
            inputStream?.close()
        }
        return bitmap
    }

    fun saveBitmap(
        bitmap: Bitmap?,
        fileName: String?,
    ) {
        if (null == bitmap || fileName == null) {
            return
        }
        val file = File(fileName)
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(file)
            // The image is written as JPEG at quality 100. IOExceptions from writing or closing
            // are swallowed, so callers cannot tell whether the cache was filled.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
        } catch (e: IOException) {
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close()
                }
            } catch (e: IOException) {
            }
        }
    }

    internal fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (channelCreated) {
            return
        }
        // The flag is set before the API check, so on devices below API 26 later calls also return
        // early.
        channelCreated = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Name and description are a single space. The channel is low importance, with sound,
            // lights and vibration turned off.
            val name = " "
            val description = " "
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel =
                NotificationChannel(
                    "com.minolin.tapsdk.offers_notification_channel_id",
                    name,
                    importance,
                )
            channel.description = description
            channel.setSound(null, null)
            channel.enableLights(false)
            channel.enableVibration(false)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun closeActiveNotification(context: TRWebViewActivity) {
        // Cancels only when the toggle is on. Any Throwable, including a failed cast of the
        // service, is ignored.
        if (FeatureToggles.isToggleEnabled("active_survey_notification")) {
            try {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE)
                            as NotificationManager
                notificationManager.cancel(3187027)
            } catch (t: Throwable) {
                // Ignore
            }
        }
    }
}
