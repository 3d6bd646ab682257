package com.minolin.tapsdk.internal.notifications

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.ParameterStore
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import com.minolin.tapsdk.models.TRError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * Transparent Activity started when an offer notification is tapped.
 *
 * It decodes the [TRNotificationActivity.notificationItem] from the Intent extras, tracks the
 * click, loads the notification image into [imageView] in the background and runs the
 * notification commands. If the SDK is neither initialized nor initializing, it also starts
 * loading the parameters.
 *
 * When the notification has no image, the dim behind the window is turned off.
 */
class TRNotificationActivity : Activity() {

    // properties

    var notificationItem: TRNotificationItem? = null
    var imageView: ImageView? = null

    var imageShown = false
    // hasImage indicates whether the notification has an image
    var hasImage = false
    // set once the command runner has been started
    var commandStarted: Boolean = false
    var startTime: Long = 0
    // set once the app's launcher activity has been started
    var launchedAppLauncher = false

    // for locking/waiting
    val lock = Object()

    /**
     * The ignore functions do nothing; passed as TRErrorCallback, they make the errors from those
     * calls be dropped.
     */
    companion object {
        @JvmStatic
        fun ignoreSurveyError(@Suppress("UnusedParameter") error: TRError) {}
        @JvmStatic
        fun ignoreSurveyListError(@Suppress("UnusedParameter") error: TRError) {}
        @JvmStatic
        fun ignoreContentError(@Suppress("UnusedParameter") error: TRError) {}

        @JvmStatic
        fun startAppLauncherActivity(context: TRNotificationActivity) {
            // Starts the launcher at most once per activity instance; onDestroy clears the flag.
            if (!context.launchedAppLauncher) {
                context.launchedAppLauncher = true
                try {
                    val launchIntent = context.packageManager
                        .getLaunchIntentForPackage(context.packageName)

                    // getLaunchIntentForPackage returns null when the app has no launcher
                    // activity, and then nothing is started.
                    if (launchIntent != null) {
                        // SINGLE_TOP reuses an instance already at the top instead of stacking a
                        // second one.
                        launchIntent.flags = launchIntent.flags + Intent.FLAG_ACTIVITY_SINGLE_TOP
                        context.startActivity(launchIntent)
                    }
                } catch (t: Throwable) {
                    NotificationDeviceLogger.logWithDeviceInfo("startAppLauncherActivity failed: ${t.message}")
                }
            }
        }

        @JvmStatic
        fun showPlacement(tag: String?) {
            // While the web view activity is not destroyed, the request is refused, so a second
            // wall never opens over the first.
            if (!TRWebViewActivity.destroyed) {
                NotificationDeviceLogger.logWithDeviceInfo( "cannot show content; wall already open")
                return
            }
            // A null tag shows nothing.
            if (tag != null) {
                MinoLin.showContentForPlacement(tag, errorListener = TRErrorCallback(::ignoreContentError))
            }
        }

        /**
         * Shows the survey with [surveyId] from the placement [placementTag]; if that survey is not
         * in the placement's list, the first survey of the placement is shown.
         **/
        @JvmStatic
        fun showSurvey(placementTag: String?, surveyId: String?) {
            if (!TRWebViewActivity.destroyed) {
                NotificationDeviceLogger.logWithDeviceInfo("cannot show survey; wall already open")
                return
            }
            if (placementTag != null && surveyId != null) {
                val surveys = MinoLin.getSurveysForPlacement(placementTag, TRErrorCallback(::ignoreSurveyListError))
                // The first survey's id by default, replaced by the requested one if it is listed.
                // With surveys [a, b], "b" gives b, "z" gives a, and an empty list gives "".
                var chosenSurveyId: String = if (surveys != null && surveys.isNotEmpty()) {
                    surveys.first().surveyId.toString()
                } else ""
                if (surveys != null) {
                    val matchingSurveys = surveys.filter {  survey ->
                        survey.surveyId == surveyId
                    }
                    if (matchingSurveys.isNotEmpty()) {
                        chosenSurveyId = matchingSurveys.first().surveyId.toString()
                    }
                }
                // Blank means the placement had no surveys, so nothing is launched.
                if (chosenSurveyId.isNotBlank()) {
                    MinoLin.showSurveyForPlacement(
                        placementTag = placementTag,
                        surveyId = chosenSurveyId,
                        errorListener = TRErrorCallback(::ignoreSurveyError),
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // the ImageView that shows the notification image
        imageView = ImageView(this)

        // we create a RelativeLayout to host the activity, with no background color
        val layout = RelativeLayout(this)
        val imageParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // which is added to the relative position center of the layout
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        imageView?.layoutParams = imageParams
        layout.addView(imageView)


        // transparent background
        layout.setBackgroundColor(Color.TRANSPARENT)

        // then we configure the layout
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val listener = NotificationTouchListener()
        layout.setOnTouchListener(listener)

        // and attach the layout to the activity context
        setContentView(layout, layoutParams)

        // then we populate the notification item from the intent
        val extras = intent.extras
        // Without extras the activity stays as an empty transparent screen.
        if (extras != null) {
            val notificationString = extras.getString("notificationItem")
            // which is decoded
            notificationItem = notificationString?.let { NotificationUtils.json.decodeFromString<TRNotificationItem?>(it) }

            if (notificationItem != null) {
                // log that the notification has been clicked
                NotificationUtils.trackEvent(notificationItem!!, NotificationEventType.CLICKED)

                // A blank URL counts as no image, the same as null.
                hasImage = !notificationItem?.imageUrl.isNullOrBlank()

                if (!hasImage) {
                    // without an image the window does not dim what is behind it
                    val window: Window = this.window
                    val winParams: WindowManager.LayoutParams = window.attributes
                    // Clears only the dim bit and leaves the other window flags as they are.
                    winParams.flags = winParams.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
                    window.attributes = winParams
                }

                // launch a coroutine to load the image
                CoroutineScope(Dispatchers.IO).launch {
                    // The image load runs on the IO dispatcher, off the main thread.
                    loadNotificationImage(this@TRNotificationActivity)
                }

                // the commands run right away when the SDK is initialized or initializing
                if (SdkController.stateHolder.state == SdkState.initialized || SdkController.stateHolder.state == SdkState.initializing) {
                    notificationItem?.let {
                        // The flag ensures the command runner starts only once per activity
                        // instance.
                        if (!commandStarted) {
                            commandStarted = true
                            CoroutineScope(Dispatchers.IO).launch {
                                runNotificationActivityCommand(this@TRNotificationActivity, it)
                            }
                        }
                    }
                } else { // otherwise the parameters are loaded first
                    // Started before the load request, so it runs alongside the parameter load.
                    CoroutineScope(Dispatchers.IO).launch {
                        awaitSdkAndRunCommand(this@TRNotificationActivity)
                    }
                    // The callback starts the SDK with the loaded parameters; the launch coroutine waits on its lock.
                    ParameterStore.loadOrcaParams(applicationContext, NotificationActivitySdkStarter(this))
                }
            }

        }
    }

    /**
     * Called when the activity is destroyed, we release references to allow garbage collection.
     */
    override fun onDestroy() {
        super.onDestroy()
        // we release references to allow garbage collection
        launchedAppLauncher = false
        commandStarted = false
        hasImage = false
        imageShown = false
        startTime = 0L
        imageView = null
        notificationItem = null
    }

    /**
     * The back button should do nothing.
     */
    override fun onBackPressed() {
        // prevent going back from the activity
    }
}
