package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRGrantBoostResponseListener
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.WebViewType
import com.minolin.tapsdk.internal.GrantBoostDispatcher
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.SendUserAttributesTask
import com.minolin.tapsdk.internal.SetQqDataCallbackTask
import com.minolin.tapsdk.internal.SetRewardCallbackTask
import com.minolin.tapsdk.internal.SetSurveysRefreshedListenerTask
import com.minolin.tapsdk.internal.ShowSurveyLauncher
import com.minolin.tapsdk.internal.UpdateCurrentUserTask
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.ParameterStore
import com.minolin.tapsdk.internal.storage.PlacementRegistry
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.utils.TaskScheduler
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacementDetails
import com.minolin.tapsdk.models.TRSurvey
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Entry point to Tap Research.
 * Typical hello-world:
 * ```kotlin
 * MinoLin.initialize(
 *     apiToken = "pub-xxx",
 *     userIdentifier = "user-123",
 *     activity = this,
 *     errorCallback = { err -> println(err.message) },
 *     sdkReadyCallback = { MinoLin.showContentForPlacement("home_feed", optionalParentActivity = this, errorCallback = { }) },
 * )
 * ```
 */
object MinoLin{
    // Public methods

    /**
     * Checks if content (a placement) can be shown for the given placement tag.
     *
     * @param tag The placement tag to check against
     * @param errorCallback Callback invoked when an error occurs
     *
     * @return True if placement can show content, false otherwise
     */
    fun canShowContentForPlacement(
        tag: String,
        errorCallback : TRErrorCallback
    ): Boolean{
        return SdkController.canShowContentForPlacement(tag,errorCallback,null)
    }

    /**
     *
     * Gets placement details for the provided placement tag.
     *
     * There's an optional error callback if an error occurs
     *
     * @param placementTag The placement tag to find the placement data for
     * @param errorListener Callback invoked when an error occurs during the call
     *
     * @return The TRPlacementDetails if found, else null
     */

    fun getPlacementDetails(
        placementTag: String,
        errorListener: TRErrorCallback? = null,
    ) : TRPlacementDetails? {
        val placement = PlacementRegistry.getPlacement(placementTag)

        // An error takes precedence: null is returned even if details are present. With no
        // listener given, the error is dropped silently.
        placement.error?.let {
            errorListener?.onMinoLinDidError(it)
            return null
        }
        return placement.placementDetails
    }

    /**
     * Tries to get a list of surveys available for a placement.
     *
     * @param placementTag The placement tag that identifies the placement you are checking.
     * @param errorListener Callback invoked when an error occurs during the call
     */
    fun getSurveysForPlacement(
        placementTag:String,
        errorListener: TRErrorCallback
    ) : List<TRSurvey> {
        // Errors are reported through errorListener rather than thrown.
        return SdkController.getSurveysForPlacement(placementTag, errorListener).orEmpty()
    }

    /**
     * Attempts to grant the boost identified by the given boost tag.
     *
     * @param boostTag The boost tag that identifies the boost you want to grant.
     * @param grantBoostResponseListener optional response callback.
     */
    fun grantBoost(
        boostTag:String,
        grantBoostResponseListener: TRGrantBoostResponseListener? = null
    ){
        // This returns before the grant happens. The outcome is visible only through the listener,
        // and it is lost when the listener is null.
        TaskScheduler.launchOrcaTask("grantBoost", GrantBoostDispatcher(boostTag, grantBoostResponseListener))
    }

    /**
     *
     * Checks to see if there are any surveys available for the provided placementTag.
     *
     * @param placementTag The placement tag that identifies the placement you are checking.
     * @param errorListener Callback invoked when an error occurs during the call
     */
    fun hasSurveysForPlacement(
        placementTag:String,
        errorListener: TRErrorCallback
    ) : Boolean {
        // Both a null and an empty result count as having no surveys.
        val surveys: Collection<TRSurvey>? = SdkController.getSurveysForPlacement(placementTag, errorListener)
        return !surveys.isNullOrEmpty()
    }

    /**
     * Initialize the Tap SDK using the context the SDK already holds.
     *
     * Does nothing if the SDK has no context yet.
     *
     *  @param apiToken The unique api token for your application/publisher
     *  @param userIdentifier  an identifier of your own choosing associated with the user of the app
     *  @param rewardCallback Called when successfully rewarding the user after completing content
     *  @param errorCallback Callback invoked when an error occurs during the call
     *  @param sdkReadyCallback Callback for when the sdk is initialized and ready to show content
     *  @param qqDataCallback Callback called when answering a quick question
     *  @param initOptions Optional settings for the SDK
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ){
        // If appContext is null, nothing runs: neither sdkReadyCallback nor errorCallback is ever
        // called.
        SdkController.appContext?.let {
            SdkController.initializeSdk(
                apiToken,
                userIdentifier,
                it,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                initOptions)
        }
    }

    /**
     * Initialize the Tap SDK at app startup.
     *
     * You must call this before using MinoLin.
     * Required:
     * - Unique publisher API token.
     * - A unique identifier for your user (username, customer number, etc.).
     * - An Android activity.
     * - error callback lambda.
     * - sdk ready callback; will trigger when we're done initializing the sdk.
     *
     * Optional:
     * - rewardCallback: called whenever a user earns a reward callback.
     * - qqDataCallback : called when user answers Quick Questions.
     * - initOptions: allows you to customize some behavior (ex. logging), you can leave this null if you don't need it.
     *
     *  @param apiToken The unique api token for your application/publisher
     *  @param userIdentifier  an identifier of your own choosing associated with the user of the app
     *  @param activity An Android activity.
     *  @param rewardCallback Called when successfully rewarding the user after completing content
     *  @param errorCallback Callback invoked when an error occurs during the call
     *  @param sdkReadyCallback Callback for when the sdk is initialized and ready to show content
     *  @param qqDataCallback Callback called when answering a quick question
     *  @param initOptions Optional settings for the SDK
     */
        fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback : TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null
    ){
        // Calls with an Activity bind to this overload at compile time, because it is more
        // specific than the Context one. Both forward the same way.
        SdkController.initializeSdk(
            apiToken,
            userIdentifier,
            activity,
            rewardCallback,
            errorCallback,
            sdkReadyCallback,
            qqDataCallback,
            initOptions)
    }

    /**
     * Initialize the Tap SDK at app startup.
     *
     * You must call this before using MinoLin.
     * Required:
     * - Unique publisher API token.
     * - A unique identifier for your user (username, customer number, etc.).
     * - An Android context (eg. Activity / Application context).
     * - error callback lambda.
     * - sdk ready callback; will trigger when we're done initializing the sdk.
     *
     * Optional:
     * - rewardCallback: called whenever a user earns a reward callback.
     * - qqDataCallback : called when user answers Quick Questions.
     * - initOptions: allows you to customize some behavior (ex. logging), you can leave this null if you don't need it.
     *
     *  @param apiToken The unique api token for your application/publisher
     *  @param userIdentifier  an identifier of your own choosing associated with the user of the app
     *  @param context An Android context (eg. Activity / Application context).
     *  @param rewardCallback Called when successfully rewarding the user after completing content
     *  @param errorCallback Callback invoked when an error occurs during the call
     *  @param sdkReadyCallback Callback for when the sdk is initialized and ready to show content
     *  @param qqDataCallback Callback called when answering a quick question
     *  @param initOptions Optional settings for the SDK
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ){
        SdkController.initializeSdk(
            apiToken,
            userIdentifier,
            context,
            rewardCallback,
            errorCallback,
            sdkReadyCallback,
            qqDataCallback,
            initOptions)
    }

    /**
     * @suppress
     * True while the SDK is initializing.
     */
    internal fun isInitializing(): Boolean {
        // This is an exact match on one state. Every other state, including not_started_yet after
        // quitAndCleanup, gives false.
        return SdkController.stateHolder.state == SdkState.initializing
    }
    /**
     * True once the SDK is fully initialized and ready to show content.
     */
    fun isReady(): Boolean {
        // isReady and isInitializing are never both true, since each compares against a different
        // single state.
        return SdkController.stateHolder.state == SdkState.initialized
    }

    /**
     * Forces a clean shutdown of the Tap SDK.
     *
     * This destroys all WebViews, resets all internal state, clears the SDK configuration,
     * removes the user identifier and error flags.
     *
     * Caution: This action cannot be undone. You must re-initialize the SDK before using it again.
     */
    fun quitAndCleanup() {
        // Destroy webviews to free up memory
        SdkController.webViewManager?.dialogWebView?.destroy()
        // Each WebView is destroyed before the manager reference is cleared below; after that it
        // could no longer be reached. The safe calls make this a no-op when no manager or WebView
        // exists.
        SdkController.webViewManager?.surveyWallWebView?.destroy()
        SdkController.webViewManager?.orcaWebView?.destroy()
        // Reset the webviewmanager
        SdkController.webViewManager = null
        // Reset state
        SdkController.stateHolder.state = SdkState.not_started_yet
        // With the state back at not_started_yet, both isReady and isInitializing return false
        // until initialize runs again.
        SdkController.initOptions = null
        // Clear SDK config
        SdkController.rootConfig = null
        // The config JSON is reset to an empty string rather than null, so readers must treat ""
        // as having no config.
        SdkController.configurationJson = ""
        SdkController.portraitConfig = null
        SdkController.landscapeConfig = null
        SdkController.tagStored = false
        // Remove userId, activity and placement
        SdkController.userIdentifier = ""
        // activityRef is dropped but appContext is left as is, so the initialize overload without
        // a context can still run afterwards.
        SdkController.activityRef = null
        SdkController.placement = null
        // No content screen is open any more
        SdkController.openWebViewType = WebViewType.NONE
    }

    /**
     * This sends user attributes in JSON format to the backend.
     *
     * This method is allowed to send to us any arbitrary key/value combinations.
     *
     * @param userAttributes The hash map containing what ever key/value combinations you wish.
     * @param clearPreviousAttributes An optional flag to clear the previously sent attributes.
     * @param errorCallback Callback invoked when an error occurs during the call
     */
    fun sendUserAttributes(userAttributes: HashMap<String, Any>,
                           clearPreviousAttributes: Boolean? = false,
                           errorCallback: TRErrorCallback){
        // This conversion runs even when the identifier check below returns early.
        val jsonObject = JSONObject(userAttributes)
        // An empty identifier stops the call here and nothing is scheduled. The failure goes only
        // to errorCallback, and it is logged only when the log level is DEBUG.
        if (SdkController.userIdentifier.isEmpty()) {
            val errorCode = TapErrorCodes.MISSING_USER_IDENTIFIER
            if (LogSettings.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] TRLog", errorCode.errorMessage(), null)
            }
            errorCallback.onMinoLinDidError(TRError(errorCode.code, errorCode.errorMessage()))
            return
        }
        // SendUserAttributesTask quotes the JSON text as a JS string literal.
        val jsonString = jsonObject.toString()
        TaskScheduler.launchOrcaTask("sendUserAttributes", SendUserAttributesTask(errorCallback, jsonString,clearPreviousAttributes)::run)

    }

    /**
     * Sets the callback that receives quick question data.
     *
     * @param quickQuestionCallback This optional quick question listener will be provided with a TRQQData.
     */
    fun setQuickQuestionCallback(quickQuestionCallback: TRQQDataCallback? = null){
        // The callback is applied by a scheduled task, so it may not be in place yet when this
        // returns. Passing null is forwarded as is.
        TaskScheduler.launchOrcaTask("setQuickQuestionListener", SetQqDataCallbackTask(quickQuestionCallback)::run)

    }

    /**
     * Set a listener for when the SDK credits the user. You can also set the listener when initializing the SDK.
     *
     * This method allows you to provide the listener after SDK initialization.
     *
     * @param rewardCallback Receive reward credit data from the SDK to show an alert/notification or otherwise.
     */
    fun setRewardCallback(rewardCallback: TRRewardCallback? = null){
        // As with the quick question callback, this takes effect only once the scheduled task
        // runs.
        TaskScheduler.launchOrcaTask("setRewardListener", SetRewardCallbackTask(rewardCallback)::run)
    }

    /**
     * Set the callback to run whenever surveys are refreshed.
     *
     * @param surveysRefreshedListener Called with surveys whenever surveys are refreshed.
     */
    fun setSurveysRefreshedListener(surveysRefreshedListener: TRSurveysRefreshedListener?) {
        // This is applied asynchronously, so surveys refreshed before the task runs reach the
        // previous listener, if there is one.
        TaskScheduler.launchOrcaTask("setSurveysRefreshedListener", SetSurveysRefreshedListenerTask(surveysRefreshedListener)::run)
    }

    /**
     * This method is for setting the SDK's user. This is optional as the initialize method already requires the userIdentifier in its parameters.
     *
     * @param userIdentifier The unique string you would like to associate with the user of the app internally.
     */
    fun setUserIdentifier(userIdentifier: String){
        // The in-memory value is set first and synchronously, so a following sendUserAttributes
        // call already passes its empty-identifier check.
        SdkController.userIdentifier = userIdentifier

        // The identifier is persisted only when a context is held; otherwise it lives only in
        // memory.
        SdkController.appContext?.let {
            ParameterStore.setUserIdentifier(it, userIdentifier)
        }

        // The scheduled update runs after this returns, so the change reaches the scheduled side
        // later than the fields above.
        TaskScheduler.launchOrcaTask("setUserIdentifier", UpdateCurrentUserTask(userIdentifier)::run)
    }

    /**
     * Show content for the given placement if available.
     *
     * @param tag Tag of placement, to show
     * @param customParameters A list of optional parameters used for contextual targeting and profile matching.
     * @param contentListener Called when the content success and impression events occur
     * @param errorListener When there are any recognized errors
     */
    fun showContentForPlacement(
        tag: String,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback
    ) {
        // No parent activity is passed from this overload. Its error parameter is named
        // errorListener while the activity overload uses errorCallback, so a named argument
        // selects between them.
        SdkController.showContentForPlacement(
            tag,
            contentListener,
            customParameters,
            errorListener,
            activity = null
        )
    }


    /**
     * Deprecated: the application parameter is no longer needed.
     * @param application Ignored.
     */
    @Deprecated(
        message = "No longer need application parameter",
        replaceWith = ReplaceWith("showContentForPlacement(tag, contentCallback, customParameters, errorCallback)"),
        level = DeprecationLevel.WARNING
    )
    /**
     * application is never read, so this call does exactly what the overload without it does.
     */
    fun showContentForPlacement(
        tag: String,
        application: Application,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback
    ) {
        SdkController.showContentForPlacement(
            tag,
            contentListener,
            customParameters,
            errorListener,
            activity = null
        )
    }

    /**
     * Show content for the given placement, optionally from a given activity.
     *
     * @param tag Tag of placement, to show
     * @param customParameters A list of optional parameters used for contextual targeting and profile matching.
     * @param contentCallback Called when the content success and impression events occur
     * @param errorCallback When there are any recognized errors
     * @param optionalParentActivity An optional parameter to pass in your current activity.
     */
    fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorCallback: TRErrorCallback,
        optionalParentActivity : Activity? = null
    ) {
            // The activity may be null here, which makes this equivalent to the overload above.
            SdkController.showContentForPlacement(
                tag,
                contentCallback,
                customParameters,
                errorCallback,
                optionalParentActivity
            )
    }

    /**
     * Show a specific survey for a given placement.
     *
     * @param placementTag the placement to show the survey for
     * @param surveyId The survey id that you want to be shown (available)
     * @param customParameters A list of optional parameters used for contextual targeting and profile matching.
     * @param contentListener optional callback passing along content impression event and content completed callbacks.
     * @param errorListener Your required error handling callback.
     */
    fun showSurveyForPlacement(
        placementTag:String,
        surveyId: String,
        customParameters: HashMap<String, Any>? = null,
        contentListener: TRContentCallback? = null,
        errorListener: TRErrorCallback
    ){
        // Each call creates its own scope on the IO dispatcher and returns at once. The launcher
        // runs off the caller's thread, and nothing here cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            ShowSurveyLauncher(
                placementTag,
                errorListener,
                contentListener,
                customParameters,
                surveyId
            )()
        }
    }
}
