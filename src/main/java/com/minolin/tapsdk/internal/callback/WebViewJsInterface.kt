/*
 * Receives calls from the web page's JavaScript through the @JavascriptInterface methods, decodes
 * their JSON string arguments and turns each into an SDK-side effect. Some effects are direct
 * writes to shared state held by SdkController, PlacementRegistry and FeatureToggles; others
 * schedule WorkManager notification jobs. The rest launch a coroutine on the main dispatcher that
 * builds a Notify… object with this instance and invokes it, so host callbacks run on the main
 * thread. Android calls these methods on a background thread, which is why decoding happens here
 * but callbacks are dispatched. Several entry points call SdkController.storeTagOnce() before
 * doing their own work.
 */
package com.minolin.tapsdk.internal.callback

import android.util.Log
import android.webkit.JavascriptInterface
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.SecurityHash
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.models.TRNotification
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.DialogDimensions
import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import com.minolin.tapsdk.internal.notifications.cancelOffersNotifications
import com.minolin.tapsdk.internal.notifications.NotificationDeviceLogger
import com.minolin.tapsdk.internal.notifications.NotificationUtils
import com.minolin.tapsdk.internal.notifications.NotificationWorker
import com.minolin.tapsdk.internal.notifications.reportScheduledNotifications
import com.minolin.tapsdk.internal.state.EventType
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.FeatureToggles
import com.minolin.tapsdk.internal.storage.PlacementRegistry
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.utils.TimerManager
import com.minolin.tapsdk.internal.webview.ContentCallbackForwarder
import com.minolin.tapsdk.internal.webview.InitPayloadHandler
import com.minolin.tapsdk.internal.webview.StateForwarder
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurveyRefreshPayload
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

@PublishedApi
internal class WebViewJsInterface(
    var rewardCallback: TRRewardCallback?,
    var presentationCallback: (String) -> Unit,
    var eventListener: ContentCallbackForwarder?,
    var stateListener: StateForwarder?,
    var onInitializedCallback: InitPayloadHandler,
    var errorCallback: TRErrorCallback?,
    var qqDataCallback: TRQQDataCallback?
) {

    /**
     * Left null unless set after construction; while it is null, survey-refresh messages are
     * decoded and then dropped.
     */
    var surveysRefreshedListener: TRSurveysRefreshedListener? = null
    /**
     * ignoreUnknownKeys lets the page add fields without breaking decoding. Toggles and placements
     * are decoded with their own Json instances instead.
     */
    val json = Json { ignoreUnknownKeys = true }

    // region JS Interface

    @JavascriptInterface
    public fun onGrantBoostResponse(responseJson: String){
        // Decoding happens on the bridge thread; a malformed string throws out of this method and
        // nothing is dispatched.
        val response = json.decodeFromString<TRGrantBoostResponse>(responseJson)
        // A fresh scope per call; launch returns at once, so the JavaScript caller never waits for
        // the host callback.
        CoroutineScope(Dispatchers.Main).launch {
            // The constructor builds the command and the trailing () runs it.
            NotifyGrantBoost(response)()
        }
    }

    @JavascriptInterface
    public fun onReadyToInitialize(message: String) {
        // The message argument is ignored; this call only triggers pushing user attributes back
        // into the page.
        SdkController.storeTagOnce()

        if (SdkController.initOptions?.userAttributes != null) {
            val initOptions = SdkController.initOptions
            val userAttributes = initOptions?.userAttributes
            // The attribute map is converted to a JSONObject so toString() yields JSON text.
            val jsonPrep = userAttributes?.let { JSONObject(it) }
            // Escaped for use inside a single-quoted JavaScript string
            val jsonString = jsonPrep.toString().replace("\\", "\\\\").replace("'", "\\'")

            // The second argument becomes the literal true or false; a null options object or null
            // flag yields false. Example: {"name":"O'Neil"} is sent as
            // sendUserAttributes('{"name":"O\'Neil"}', false). Backslashes are doubled before
            // quotes are escaped, otherwise the backslash added before each quote would itself be
            // doubled.
            SdkController.webViewManager?.evaluateScript("sendUserAttributes('$jsonString', ${SdkController.initOptions?.clearPreviousAttributes == true})")
        }
    }

    @JavascriptInterface
    public fun onSetSdkToggles(message: String) {
        SdkController.storeTagOnce()

        try {
            // The whole list is decoded before any toggle is applied, so a decoding error applies
            // none of them.
            val toggles = FeatureToggles.toggleJson.decodeFromString<List<TRSdkFeatureToggle>>(message)

            // Toggles are applied in list order, so for duplicate entries the later one's update
            // runs last. An exception from updateToggle leaves earlier entries already applied.
            toggles.forEach {
                FeatureToggles.updateToggle(it)
            }
        } catch (error: Throwable) {
            val errorMessage = "onSetSdkToggles failed. message = $message  error = ${error.message}"

            // Failures are reported as LOG events with the raw message included, and the method
            // returns normally.
            SdkController.webViewManager?.captureSdkError(
                detail = SdkEventDetail(
                    message = errorMessage,
                    className = "TRJSInterface"
                ),
                errorType = EventType.LOG,
                false
            )
        }
    }

    @JavascriptInterface
    public fun onReportScheduledNotifications() {
        // Without an application context the request is silently ignored.
        val context = SdkController.appContext ?: return

        CoroutineScope(Dispatchers.IO).launch {
            reportScheduledNotifications(context)
        }
    }

    @JavascriptInterface
    public fun onScheduleNotifications(message: String) {
        // A JSON null decodes to null and the whole call becomes a no-op.
        json.decodeFromString<TRNotification?>(message)?.let {
            // This return exits onScheduleNotifications itself, not just the let block, so nothing
            // below runs.
            val context = SdkController.appContext ?: return

            if (it.cancelAll) {
                CoroutineScope(Dispatchers.IO).launch {
                    cancelOffersNotifications(context)
                }
            }

            val items = it.notificationItems
            if (!items.isNullOrEmpty()) {
                for (item in items) {
                    val scheduledDate = item.scheduledDate
                    // The delay has three outcomes: 0 for a missing or past date, the positive gap
                    // for a future date, and -1 left over when parsing throws. Example: a date 90
                    // seconds ahead gives 90000.
                    val delayMillis = if (scheduledDate != null) {
                        var millis = -1L
                        try {
                            // The literal 'Z' is matched as text and the UTC zone supplies the
                            // offset. A timestamp without exactly this shape, such as one missing
                            // milliseconds, fails to parse.
                            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            val date = format.parse(scheduledDate)
                            val now = Date()
                            millis = if (date != null && date.after(now)) {
                                date.time - now.time
                            } else {
                                0L
                            }
                        } catch (e: Exception) {
                            // An unparseable date leaves the delay negative
                        }
                        millis
                    } else {
                        0L
                    }

                    // Only the parse-failure path produces a negative value. Such items are logged
                    // and skipped, while the remaining items are still scheduled.
                    if (delayMillis < 0L) {
                        RemoteLogger.logRemote(
                            tag = "Notification.processNotification",
                            message = "invalid scheduledDate: $item",
                            throwable = null
                        )
                        continue
                    }

                    // WorkManager holds the job until the battery is not low and a network is
                    // connected, so delivery can come later than the computed delay.
                    val constraints = Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                    // Besides the fixed tag, each request carries the item itself serialized as a
                    // JSON tag.
                    val request = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                        .setConstraints(constraints)
                        .addTag("com.minolin.tapsdk.TR_Notification")
                        .addTag(NotificationUtils.json.encodeToString(TRNotificationItem.serializer(), item))
                        .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                        .build()
                    // Each item is a separate, non-unique request, so sending the same item twice
                    // enqueues it twice.
                    WorkManager.getInstance(context).enqueue(request)
                }
            } else {
                // Empty or null items are only logged; the options below are still processed.
                NotificationDeviceLogger.logWithDeviceInfo("processNotification empty notification items")
            }

            // The prompt launcher runs whenever options are present, independent of whether any
            // items were scheduled.
            it.options?.let { options ->
                CoroutineScope(Dispatchers.IO).launch {
                    NotificationPromptLauncher(
                        context,
                        options,
                        RequestPostNotificationPermission
                    )()
                }
            }
        }
    }

    @JavascriptInterface
    public fun onStoreSecurityHash(message: String) {
        // The hash is stored under its placement tag, replacing any earlier hash for that tag. A
        // missing tag or a null map drops it, and a decoding error propagates.
        json.decodeFromString<SecurityHash?>(message)
            ?.let { securityHash ->
                securityHash.placementTag?.let { tag ->
                    // Null-safe access to the security hash map
                    SdkController.securityHashes?.let { securityHashMap ->
                        securityHashMap[tag] = securityHash
                    }
                }
            }
    }

    @JavascriptInterface
    public fun onSetSecurityUrlPaths(message: String) {
        try {
            json.decodeFromString<SecurityUrlPathsPayload?>(message)?.let {
                // A null or empty list keeps the previously stored paths, so this call cannot
                // clear them.
                if (!it.urlPaths.isNullOrEmpty()) {
                    SdkController.securityUrlPaths = it.urlPaths
                }
            }
        } catch (error: Throwable) {
            // Decoding errors are logged remotely along with the raw message rather than thrown.
            RemoteLogger.logRemote(
                tag = "TRJSInterface.onSetSecurityUrlPaths",
                message = "failed. message: $message",
                throwable = error
            )
        }
    }

    @JavascriptInterface
    public fun closeWebView(message: String) {
        // The message is ignored; closing happens on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            CloseWebViewCallback(this@WebViewJsInterface)()
        }

    }

    @JavascriptInterface
    public fun onMinoLinDidError(error: String) {
        // Decoded first so the same parsed error feeds both the restart-failure log and the host
        // callback.
        val parsedError = json.decodeFromString<TRError>(error)

        // Orca revive failure
        val mgr = SdkController.webViewManager
        // An error counts as a restart failure only while a restart is pending. Clearing the flag
        // below means later errors skip this block.
        if (mgr != null && mgr.restartPending) {
            // Cancel the restart timer
            TimerManager.cancelTimer("restartTimer")

            // Mark failed
            SdkController.webViewManager?.let { manager ->
                manager.restartPending = false
                // Uses a fresh null-safe lookup of the manager rather than the captured mgr.
                manager.sdkStateHolder.state = SdkState.initialization_failed
            }

            // Structured log
            RemoteLogger.logRemote(
                "TRJSInterface.onMinoLinDidError",
                parsedError.toString(),
                null,
                "orca_revive",
                "revive_failure",
                null
            )
        }

        // The error reaches the host in every case, whether or not a restart was pending.
        CoroutineScope(Dispatchers.Main).launch {
            NotifyDidError(this@WebViewJsInterface, parsedError)()
        }
    }


    @JavascriptInterface
    public fun onMinoLinDataReceived(dataJson: String) {
        // org.json reads only the envelope's type. A missing type becomes "", matches no branch
        // and is ignored, as is any type other than quick_questions.
        val dataObject = JSONObject(dataJson)
        when (dataObject.optString("type", "")) {
            "quick_questions" -> {
                // Handle quick questions data
                if (dataObject.has("payload")) {
                    // The full envelope, not just its payload field, is decoded as the
                    // QuickQuestion; a payload key must be present for this to run.
                    json.decodeFromString<QuickQuestion>(dataJson)?.let { question ->
                        CoroutineScope(Dispatchers.Main).launch {
                            NotifyQuickQuestionData(this@WebViewJsInterface, question)()
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        // An undecodable placement throws here before anything is dispatched.
        val placement = json.decodeFromString<TRPlacement>(placementJson)

        CoroutineScope(Dispatchers.Main).launch {
            NotifyContentDismissed(this@WebViewJsInterface, placement)()
        }
    }

    @JavascriptInterface
    public fun onSurveysRefreshedForPlacement(message: String) {
        // Nothing is dispatched without both a tag and a listener. The listener is captured at
        // call time, so replacing it later does not affect a dispatch already launched.
        val payload = json.decodeFromString<TRSurveyRefreshPayload?>(message)
        payload?.placementTag?.let { tag ->
            surveysRefreshedListener?.let { listener ->
                CoroutineScope(Dispatchers.Main).launch {
                    // This notification receives the listener directly instead of this instance.
                    NotifySurveysRefreshed(listener, tag)()
                }
            }
        }
    }

    @JavascriptInterface
    public fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        SdkController.storeTagOnce()
        // The top-level object must contain a rewards array; a missing key yields null and the
        // cast throws.
        val rewardsArray = Json.parseToJsonElement(rewardsJson)
            .jsonObject["rewards"] as JsonArray

        // Each element is re-serialized and decoded with the lenient json, so unknown reward
        // fields are ignored. An empty array still dispatches an empty list.
        val rewards = rewardsArray.map { element ->
            json.decodeFromString<TRReward>(element.toString())
        }

        CoroutineScope(Dispatchers.Main).launch {
            NotifyRewardsReceived(this@WebViewJsInterface, rewards)()
        }
    }

    @JavascriptInterface
    public fun onPlacementReady(placementString: String) {
        SdkController.storeTagOnce()

        // This is the shared registry map, so the writes below are visible to every reader of
        // PlacementRegistry.
        val placements = PlacementRegistry.placements

        runCatching {
            val placement = PlacementRegistry.placementJson.decodeFromString<TRPlacement>(placementString)
            // A later placement with the same tag replaces the earlier one; a placement without a
            // tag is decoded but not stored.
            placement.tag?.let { tag -> placements[tag] = placement }
        }.onFailure { error ->
            val errorMessage = "onPlacementReady failed. placement = $placementString  error = ${error.message}"
            // Decoding failures become LOG events carrying the raw placement string.
            SdkController.webViewManager?.captureSdkError(
                detail = SdkEventDetail(
                    message = errorMessage,
                    className = "TRJSInterface"
                ),
                errorType = EventType.LOG,
                false
            )
        }
    }

    @JavascriptInterface
    public fun onPlacementUnavailable(placementString: String) {
        SdkController.storeTagOnce()

        val placements = PlacementRegistry.placements

        runCatching {
            val placement = PlacementRegistry.placementJson.decodeFromString<TRPlacement>(placementString)

            // Without an error, the placement is removed entirely. With an error, it stays
            // registered carrying that error, so a lookup by tag returns the error-carrying
            // placement instead of nothing.
            if (placement.error == null) {
                placement.tag?.let { tag -> placements.remove(tag) }
            } else {
                placement.tag?.let { tag -> placements[tag] = placement }
            }
        }.onFailure { error ->
            val errorMessage = "onPlacementUnavailable failed. placement = $placementString  error = ${error.message}"

            SdkController.webViewManager?.captureSdkError(
                detail = SdkEventDetail(
                    message = errorMessage,
                    className = "TRJSInterface"
                ),
                errorType = EventType.LOG,
                false
            )
        }
    }

    @JavascriptInterface
    public fun onMinoLinContentShownForPlacement(placementJson: String) {
        // An undecodable placement throws before the shown notification is launched.
        val placement = json.decodeFromString<TRPlacement>(placementJson)

        CoroutineScope(Dispatchers.Main).launch {
            NotifyContentShown(this@WebViewJsInterface, placement)()
        }
    }

    /**
     * Callback triggered when the web page content has been successfully initialized.
     *
     * @param sdkInitPayload The raw JSON payload from the web page containing initialization data
     */
    @JavascriptInterface
    public fun onAppInitialized(sdkInitPayload: String) {
        SdkController.storeTagOnce()

        // The log level is applied on the calling thread without waiting for the launched
        // notification. The level's absolute value picks a LogLevel by ordinal, so -2 and 2 both
        // select the third constant.
        json.decodeFromString<TRInitPayload>(sdkInitPayload)?.let { payload ->
            // Notify the initialization handler on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                NotifyAppInitialized(this@WebViewJsInterface, payload)()
            }

            // Update log level from the payload
            payload.logLevel?.let { level ->
                LogSettings.logLevel = LogLevel.values()[abs(level.toInt())]
            }
        }
    }

    /**
     * Called from the JavaScript side to present content with the given configuration.
     *
     * @param configurationJson The raw JSON configuration string for displaying content
     */
    @JavascriptInterface
    public fun presentContentWithConfiguration(configurationJson: String) {
        // The configuration is forwarded as raw text; no parsing happens here.
        CoroutineScope(Dispatchers.Main).launch {
            NotifyPresentContent(this@WebViewJsInterface, configurationJson)()
        }
    }

    @JavascriptInterface
    public fun updateWebViewDimensions(dimensions: String) {
        // Only SerializationException is caught, and it is written to logcat only at DEBUG level.
        // The null result skips the dispatch below.
        val dimensionData = try {
            json.decodeFromString<DialogDimensions>(dimensions)
        } catch (e: SerializationException) {
            val errorMessage = "Failed to parse dimensions: $e"
            if (LogSettings.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] JavaScriptInterface", errorMessage, null)
            }
            null
        }

        if (dimensionData != null) {
            CoroutineScope(Dispatchers.Main).launch {
                NotifyWebViewDimensions(this@WebViewJsInterface, dimensionData)()
            }
        }
    }

    @JavascriptInterface
    public fun showCloseButton(message: String) {
        // The message is ignored; only the main-thread notification is sent.
        CoroutineScope(Dispatchers.Main).launch {
            NotifyShowCloseButton(this@WebViewJsInterface)()
        }
    }

    @JavascriptInterface
    public fun showAbandonButton(message: String) {
        // The message is ignored; only the main-thread notification is sent.
        CoroutineScope(Dispatchers.Main).launch {
            NotifyShowAbandonButton(this@WebViewJsInterface)()
        }
    }

    //endregion

}
