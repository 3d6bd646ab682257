package com.minolin.tapsdk.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.models.OfferEventConfiguration
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.DialogConfig
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.state.SdkStateHolder
import com.minolin.tapsdk.internal.storage.PlacementRegistry
import com.minolin.tapsdk.internal.storage.saveOrcaParams
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.internal.utils.RateLimitedLogger
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.utils.TimerManager
import com.minolin.tapsdk.internal.webview.NonActivityDialog
import com.minolin.tapsdk.internal.webview.Orchestrator
import com.minolin.tapsdk.internal.webview.OrcaUrlBuilder
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRSurvey
import com.minolin.tapsdk.utils.TapErrorCodes
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, so its callbacks, flags and configs are shared by every caller.
 * Re-initializing overwrites them.
 */
object SdkController {

    var initOptions: TapInitOptions? = null
    var userIdentifier: String = ""
    internal var webViewManager: Orchestrator? = null
    var openWebViewType = WebViewType.NONE
    var appContext: Context? = null
    var errorCallback: TRErrorCallback = TRErrorCallback { }

    val defaultErrorCallback: TRErrorCallback = TRErrorCallback { error ->
        if (!initTimerStopped) {
            initTimerStopped = true
            stateHolder.state = SdkState.initialization_failed
            // Clearing this lets storeTagOnce evaluate its script again after a failed start.
            tagStored = false
            TimerManager.cancelTimer("initializationTimer")
        }

        // Call TRErrorCallback on the main thread, for errors after ready as well
        if (error.code != -9999999) {
            // Reached only for codes other than -9999999. That code still marks initialization
            // failed but is never forwarded to the app.
            CoroutineScope(Dispatchers.Main)
                .launch {
                    errorCallback.onMinoLinDidError(error)
                }
        }
    }

    /**
     * Orchestrator receives this internal callback. The app's sdkReadyCallback is invoked later,
     * from startBackgroundTasks on the main thread.
     */
    val defaultReadyCallback: TRSdkReadyCallback = TRSdkReadyCallback {
        startBackgroundTasks()
    }
    var sdkReadyCallback: TRSdkReadyCallback = TRSdkReadyCallback { }

    var placement: TRPlacement? = null
    var securityUrlPaths: Array<String>? = null

    var rootConfig: DialogConfig? = null

    private fun startBackgroundTasks() {
        //stop initialization timer
        stopInitTimer()
        attachLifecycleAndNotificationObserversOnce()

        // broadcast SDK ready
        CoroutineScope(Dispatchers.Main).launch {
            sdkReadyCallback.onMinoLinSdkReady()
        }
    }

    private var observersAttached = false

    // Lifecycle observer
    internal val lifecycleObserver = TRAppLifecycleObserver()

    // Runs the lifecycle registration task exactly once
    private fun attachLifecycleAndNotificationObserversOnce() {
        // Only the first ready signal registers observers. Later ready signals, including
        // re-initialization, skip registration.
        if (observersAttached) return
        observersAttached = true
        val app = appContext
        CoroutineScope(Dispatchers.Main).launch {
            LifecycleObserverRegistrar(app).run()
        }
    }


    internal var tagStored: Boolean = false

    /**
     * Initializes the TapSDK with given parameters.
     *
     * @param apiToken The API token for SDK initialization.
     * @param userIdentifier A unique identifier for the user.
     * @param context Application context.
     * @param onRewardCallback Callback for reward events.
     * @param errorCallback Callback for error/info events.
     * @param sdkReadyCallback Callback for SDK ready state.
     * @param onQQData Callback for QQ data.
     *
     */
    internal fun initializeSdk(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        onRewardCallback: TRRewardCallback?,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        onQQData: TRQQDataCallback?,
        initOptions: TapInitOptions?
    ) {
        // Only the application context is kept, so no Activity is held by this singleton.
        appContext = context.applicationContext

        // performInitialization always runs on the main thread. Callers on other threads are
        // dispatched there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performInitialization(
                apiToken = apiToken,
                userId = userIdentifier,
                context = context.applicationContext,
                onRewardCallback = onRewardCallback,
                onErrorCallback = errorCallback,
                onSdkReadyCallback = sdkReadyCallback,
                onQqData = onQQData,
                initOptions = initOptions
            )
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                performInitialization(
                    apiToken = apiToken,
                    userId = userIdentifier,
                    context = context,
                    onRewardCallback = onRewardCallback,
                    onErrorCallback = errorCallback,
                    onSdkReadyCallback = sdkReadyCallback,
                    onQqData = onQQData,
                    initOptions = initOptions
                )
            }
        }
    }

    internal var initTimerStopped = false

    private fun performInitialization(
        apiToken: String,
        userId: String,
        context: Context,
        onRewardCallback: TRRewardCallback?,
        onErrorCallback: TRErrorCallback,
        onSdkReadyCallback: TRSdkReadyCallback,
        onQqData: TRQQDataCallback?,
        initOptions: TapInitOptions?
    ) {
        // Re-arms the guard, so this run's ready signal or error can again stop the timer and
        // update state.
        initTimerStopped = false

        this.initOptions = initOptions

        // store user id
        this.userIdentifier = userId

        // Register callbacks
        errorCallback = onErrorCallback
        sdkReadyCallback = onSdkReadyCallback

        // Read before the switch below marks a failed start initializing again, so the existing
        // manager further down still knows to restart.
        val restartAfterFailure = stateHolder.state == SdkState.initialization_failed

        // While already initializing, no second timer is started. After success, callbacks are
        // rebound and ready fires at once. Any other state starts the timeout.
        when (stateHolder.state) {
            // check if sdk is already initializing
            SdkState.initializing -> Unit
            // check if sdk is already initialized
            SdkState.initialized -> {
                webViewManager?.jsBridge?.rewardCallback = onRewardCallback
                Orchestrator.setRewardCallbackAvailable(onRewardCallback)
                webViewManager?.jsBridge?.qqDataCallback = onQqData
                Orchestrator.setQqDataCallbackAvailable(onQqData)
                // The guard was just reset, so this cancels the timer and posts the app's ready
                // callback.
                defaultReadyCallback.onMinoLinSdkReady()
                TimerManager.cancelTimer("initializationTimer")
            }

            else -> {
                // Mark as initializing
                stateHolder.state = SdkState.initializing
                TimerManager.startTimer("initializationTimer", InitTimeoutTask)
            }
        }

        val ctx = context.applicationContext

        // These shadow the parameters. Orchestrator gets the internal callbacks, so timer and
        // state handling run before the app's callbacks.
        val onErrorCallback = defaultErrorCallback

        val onSdkReadyCallback = defaultReadyCallback

        // Store parameters for later use
        CoroutineScope(Dispatchers.IO).launch {
            // Parameters are saved on every call, even when an existing Orchestrator is reused.
            saveOrcaParams(
                userIdentifier = userId,
                apiToken = apiToken,
                context = ctx
            )
        }

        // Create or update the webView instance (once only)
        if (webViewManager == null) {
            // Created once per process. On later calls the existing instance keeps the token and
            // user id it was built with.
            webViewManager = Orchestrator(
                apiToken = apiToken,
                userIdentifier = userId,
                context = ctx,
                presentationCallback = InitConfigHandler,
                rewardCallback = onRewardCallback,
                sdkReadyCallback = onSdkReadyCallback,
                errorCallback = onErrorCallback,
                qqDataCallback = onQqData,
                manualInit = initOptions?.userAttributes != null,
                sdkStateHolder = stateHolder
            )
        } else {
            // If webView is already created, update the callbacks
            webViewManager?.let { manager ->
                manager.presentationCallback = InitConfigHandler
                // Callbacks are replaced on both the manager and its bridge, because the bridge
                // holds its own references.
                manager.rewardCallback = onRewardCallback
                manager.sdkReadyCallback = onSdkReadyCallback
                manager.contentCallback = null
                manager.errorCallback = onErrorCallback
                manager.qqDataCallback = onQqData
                manager.jsBridge?.let { bridge ->
                    bridge.presentationCallback = manager.presentationCallback
                    bridge.rewardCallback = manager.rewardCallback
                    bridge.eventListener = manager.eventListener
                    bridge.stateListener = manager.stateListener
                    bridge.onInitializedCallback = manager.initCallback
                    bridge.errorCallback = manager.errorCallback
                    bridge.qqDataCallback = manager.qqDataCallback
                }
                // Re-initialize the instance
                if (restartAfterFailure) {
                    when (manager.orcaWebView) {
                        null -> {
                            manager.startOrca(0)
                        }

                        else -> {
                            CoroutineScope(Dispatchers.IO).launch {
                                OrcaUrlBuilder(manager, 0).build()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shares its flag with defaultErrorCallback, so once ready has fired, later errors no longer
     * mark initialization failed.
     */
    private fun stopInitTimer() {
        if (!initTimerStopped) {
            initTimerStopped = true
            TimerManager.cancelTimer("initializationTimer")
        }
    }


    /**
     * The same holder is passed to Orchestrator, so both read and write one state.
     */
    internal val stateHolder = SdkStateHolder()

    // listeners
    var activityRef: WeakReference<Activity>? = null
    private var dialogIntent: Intent? = null
    internal var overlayDialog: NonActivityDialog? = null
    /**
     * Unknown keys are ignored, so extra server fields do not make decoding throw.
     */
    val json = Json {
        ignoreUnknownKeys = true
    }

    // Content configuration
    internal var configurationJson = ""
    internal var portraitConfig: DialogConfig? = null
    internal var landscapeConfig: DialogConfig? = null
    internal var surveyWallIntent: Intent? = null

    // state flags
    internal var appInForeground = false

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    internal val securityHashes = LinkedHashMap<String, SecurityHash>()

    internal fun canShowContentForPlacement(
        placement: String,
        callback: TRErrorCallback,
        caller: String?
    ): Boolean {
        // Only not-started and failed states are rejected. The initializing state goes on to the
        // network and placement checks.
        when (stateHolder.state) {
            SdkState.not_started_yet, SdkState.initialization_failed -> {
                val errorCode = TapErrorCodes.SDK_NOT_READY
                callback.onMinoLinDidError(
                    TRError(
                        code = errorCode.code,
                        message = "${errorCode.errorMessage()} -> [${stateHolder.state}]"
                    )
                )

                RateLimitedLogger.logRateLimited(
                    tag = "canShowContentForPlacement",
                    message = "sdk not ready. caller: ${caller ?: "direct"}. sdk-state: ${stateHolder.state}. placement: $placement."
                )

                return false
            }

            else -> {
                // The network check is skipped when appContext has not been set yet.
                appContext?.let { context ->
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        callback.onMinoLinDidError(
                            TRError(
                                code = TapErrorCodes.NO_INTERNET_CONNECTION.code,
                                message = TapErrorCodes.NO_INTERNET_CONNECTION.errorMessage()
                            )
                        )
                        if (LogSettings.logLevel == LogLevel.DEBUG) {
                            Log.e("[TR] TRLog", "canShowContentForPlacement: No internet connection", null)
                        }
                        return false
                    }
                }
                // A placement carrying an error is reported through the caller's callback and
                // blocks showing.
                val placementInfo = PlacementRegistry.getPlacement(
                    tag = placement,
                )

                // If error exists, callback, log and return
                placementInfo.error?.let { error ->
                    callback.onMinoLinDidError(error)


                    RateLimitedLogger.logRateLimited(
                        tag = "canShowContentForPlacement",
                        message = "placement error: ${placementInfo.error}. caller: ${caller ?: "direct"}. placement: $placement."
                    )
                    return false
                }

            }
        }
        return true
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    internal fun escapeJsString(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")

    /**
     * Fetches surveys for the placement.
     */
    internal fun getSurveysForPlacement(
        placementTag: String,
        errorListener: TRErrorCallback,
    ): List<TRSurvey>? {

        if (!canShowContentForPlacement(
                placement = placementTag,
                callback = errorListener,
                caller = "getSurveysForPlacement"
            )
        ) {
            return null
        }

        // The tag sits inside a single-quoted literal, so a'b is sent as a\'b.
        webViewManager?.evaluateScript(
            "onGetSurveysImpression('${escapeJsString(placementTag)}')"
        )
        // Null when the placement or its offer is missing; otherwise a new list of the surveys.
        return PlacementRegistry.placements[placementTag]?.offer?.surveys?.toList()

    }

    /**
     * Shows content for the placement if it can be shown.
     */
    internal fun showContentForPlacement(
        tag: String,
        callback: TRContentCallback?,
        customParameters: HashMap<String, Any>?,
        errorCallback: TRErrorCallback,
        activity: Activity?
    ) {
        // if -> false, then error -> log -> returns
        if (!canShowContentForPlacement(
                placement = tag,
                callback = errorCallback,
                caller = "showContentForPlacement",
            )
        ) {
            return
        }

        // Rejections are reported synchronously on the caller's thread. Showing the content
        // continues on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            ShowContentAfterInitTask(errorCallback, tag, callback, activity, customParameters).run()
        }
    }

    /**
     * Decodes the presentation configuration and presents it.
     */
    internal fun handleConfigurationMode(
        config: String,
    ) {
        // Both configs are cleared first, so a payload without orientation layouts does not reuse
        // the previous ones.
        portraitConfig = null
        landscapeConfig = null
        configurationJson = config

        // Malformed JSON makes decodeFromString throw, and this function does not catch it.
        rootConfig = json.decodeFromString(DialogConfig.serializer(), configurationJson)

        var offerSheetConfig: OfferEventConfiguration? = null
        // The offer-sheet decode runs only when the root config has no webView. Otherwise both
        // orientation configs stay null.
        if (rootConfig?.webView == null) {
            offerSheetConfig = json.decodeFromString(OfferEventConfiguration.serializer(), configurationJson)
        }

        offerSheetConfig?.portrait?.let {
            portraitConfig = it
        }

        offerSheetConfig?.landscape?.let {
            landscapeConfig = it
        }

        // Present on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            WebViewLauncher().run()
        }

    }

    /**
     * Presents the WebView dialog with the loaded configuration.
     */
    internal fun present() {

        // With a live activity, an overlay is attached to it and no new activity starts. Otherwise
        // TRDialogActivity is launched.
        activityRef?.get()?.let {
            if (!it.isDestroyed) {
                activityRef?.get()?.let { activity ->
                    overlayDialog = NonActivityDialog(ClearOverlayCallback).also { nonActivityDialog ->
                        // Set the configuration and frame y for the dialog.
                        nonActivityDialog.portraitConfig = portraitConfig
                        nonActivityDialog.landscapeConfig = landscapeConfig
                        // Falls back to 0 when the portrait config has no frame.
                        nonActivityDialog.frameY =
                            portraitConfig?.webView?.frame?.y ?: 0f
                        // Attach to current activity and immediately invoke onActivityCreated.
                        nonActivityDialog.activityRef = WeakReference(activity)
                        nonActivityDialog.onActivityCreated(activity, null)
                    }
                }
                return
            }
        }
        dialogIntent = Intent(appContext, TRDialogActivity::class.java)
        dialogIntent?.apply {
            portraitConfig?.let { config ->
                putExtra(
                    "portraitConfiguration",
                    json.encodeToString(DialogConfig.serializer(), config)
                )
            }
            landscapeConfig?.let { config ->
                putExtra(
                    "landscapeConfiguration",
                    json.encodeToString(DialogConfig.serializer(), config)
                )
            }
            // Required because the activity is started from the application context, outside any
            // task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext?.startActivity(dialogIntent)

    }

    internal fun reportScheduledNotifications(notificationItems: ArrayList<TRNotificationItem>) {
        // Any encoding or evaluation failure is logged remotely and swallowed.
        try {

            // Put the encoded items under the key "notifications"
            val notificationsJson = JSONObject(
                mapOf(
                    "notifications" to JSONArray(
                        json.encodeToString(
                            ListSerializer(TRNotificationItem.serializer()),
                            notificationItems
                        )
                    )
                )
            )

            // The JSON is wrapped in single quotes, so quotes and backslashes in values must be
            // escaped.
            webViewManager?.evaluateScript(
                "reportScheduledNotifications('${escapeJsString(notificationsJson.toString())}')"
            )
        } catch (throwable: Throwable) {
            RemoteLogger.logRemote(
                tag = "reportScheduledNotifications",
                message = "failed to report scheduled notifications",
                throwable = throwable
            )
        }
    }

    /**
     * The flag is set even when no manager exists. The script is then not retried until
     * defaultErrorCallback clears the flag.
     */
    internal fun storeTagOnce() {
        if (!tagStored) {
            webViewManager?.evaluateScript(
                "storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')"
            )
        }
        tagStored = true
    }

}
