/*
 * Hosts the survey wall web view kept by SdkController.webViewManager, stacking a toolbar with
 * back, reload and rotate controls above it in a vertical container. onCreate decodes a
 * DialogConfig from the "configuration" intent extra, gets or reuses the web view, sizes it from
 * that config and registers a WebViewActivityListener on the manager. The state field starts as
 * CloseButtonState, where back and close end the wall directly; any other state routes them to an
 * abandon dialog. The restoring flag is set in onSaveInstanceState and cleared in onResume, and it
 * lets the web view outlive a recreated activity, because obtainWebView hands back the existing
 * view and onDestroy skips destroying it. onPause posts an in-progress notification while state is
 * AbandonState, and onResume and onDestroy cancel it.
 */
package com.minolin.tapsdk.internal.webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toolbar
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.WebViewType
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.models.configuration.DialogConfig
import com.minolin.tapsdk.internal.state.EventType
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.internal.state.CloseButtonState
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.notifications.JsonConfigurator
import com.minolin.tapsdk.internal.notifications.NotificationUtils
import com.minolin.tapsdk.internal.storage.ParameterStore
import com.minolin.tapsdk.internal.storage.FeatureToggles
import com.minolin.tapsdk.internal.utils.ActivityUtils
import com.minolin.tapsdk.internal.utils.DeviceUtils
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.callback.SurveyWallJsBridge
import com.minolin.tapsdk.models.TRError

import kotlinx.serialization.json.Json

internal class TRWebViewActivity : Activity() {
    /**
     * Used for the lock-screen setup call and as the "[TR] " prefixed tag of the debug log in
     * onResume.
     */
    private val logTag: String = "TRLog_WVA"
    /**
     * Set only when the intent carries a "configuration" extra. applyLayout, configureToolbar and
     * showExitDialog read it, so without the extra the first read throws inside onCreate's try and
     * the activity finishes.
     */
    internal lateinit var config: DialogConfig

    private val json =
        Json(builderAction = JsonConfigurator.instance)
    /**
     * Null until onCreate sets CloseButtonState. The back, close and destroy paths compare it with
     * CloseButtonState, and onPause compares it with AbandonState.
     */
    internal var state: WebViewState? = null
    /**
     * Typed Any? and cast to OnBackInvokedCallback only inside API 33+ branches, in both onCreate
     * and onDestroy.
     */
    private var backCallback: Any? = null

    /**
     * Set when instance state is saved and read back in onCreate, cleared in onResume. While true,
     * obtainWebView reuses the existing webview and onDestroy leaves it alive for the recreated
     * activity.
     */
    private var restoring = false

    /**
     * Starts pointed at ignoreError, then onCreate replaces it before any other code here reads
     * it.
     */
    private var errorCallback: TRErrorCallback = TRErrorCallback{ trError: TRError -> ignoreError(
        trError
    )}

    /**
     * Removes the manager's web view from whatever parent holds it, so the same view can be added
     * to a new container. Does nothing when there is no view or no parent, and any exception from
     * removeView is swallowed.
     */
    private fun detachWebView() {
        val webView = SdkController.webViewManager?.surveyWallWebView
        try {
            (webView?.parent as? ViewGroup)?.removeView(webView)
        } catch (e: Exception) {}
    }

    /**
     * Builds the abandon confirmation from navigationBar.abandonNavItem. The positive button runs
     * onAbandonConfirmed and the negative button only dismisses.
     */
    private fun showExitDialog(view: WebView) {
        val builder = AlertDialog.Builder(
            /* context = */ this,
            /* themeResId = */  android.R.style.Theme_Material_Light_Dialog
        )
        builder.setTitle(config.navigationBar?.abandonNavItem?.title)
        builder.setMessage(config.navigationBar?.abandonNavItem?.abandonModal?.message)
        builder.setPositiveButton(config.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) { dialog, which -> onAbandonConfirmed(view, dialog, which) }
        builder.setNegativeButton(config.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { dialog, which -> dismissDialog(dialog, which) }

        val createdDialog = builder.create()
        createdDialog.show()

        // Recolors the window after show(). Color.parseColor throws IllegalArgumentException on a
        // string it cannot parse, and nothing here catches it.
        config.navigationBar?.let {
            createdDialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.parseColor(it.backgroundColor))
            )
        }
    }

    private fun logError(error: TRError) {
        // no-op
    }

    /**
     * Default no-op error handler, used only as the field's initial value.
     */
    private fun ignoreError(error: TRError) {
        // no-op
    }

    /**
     * The back callback and lock-screen flag are set before the manager check, so the early
     * finish() still runs with them in place. onDestroy unregisters the callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The companion flag stays false from here until onDestroy sets it back to true.
        destroyed = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = OnBackInvokedCallback { onBackInvoked(this) }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                backCallback as OnBackInvokedCallback
            )
        }

        ActivityUtils.allowShowFromLockscreen(logTag, this)

        if (savedInstanceState != null) {
            // Reads the "restore" key that onSaveInstanceState writes. obtainWebView then returns
            // the surviving web view instead of building a new one.
            restoring = savedInstanceState.getBoolean("restore", false)
        }

        errorCallback = TRErrorCallback { error -> logError(error) }
        // A content error callback from the manager replaces the default one, which does nothing.
        SdkController.webViewManager?.contentErrorCallback?.let { errorCallback = it }

        // Without a manager there is no web view to show, so the activity finishes before any
        // config decoding or view work.
        val orchestrator = SdkController.webViewManager
        if (orchestrator == null) {
            finish()
            return
        }

        val toolbar = Toolbar(this)
        intent.extras?.let {
            val configAsJson: String? = it.getString("configuration")
            configAsJson?.let {
                config =
                    json.decodeFromString<DialogConfig>(DialogConfig.serializer(), it)
            }
        }
        // Every failure from here on, including a missing web view or config, is sent to
        // RemoteLogger and ends the activity.
        try {
            // construct the webview to add to the UI
            val webView: WebView = obtainWebView()

            this.configureToolbar(toolbar, webView)
            // Starts in CloseButtonState, where back and close end the wall directly. Any other
            // state shows the exit dialog instead.
            state = CloseButtonState

            // Lets the manager report screen changes to this instance. onDestroy clears it again.
            SdkController.webViewManager?.screenStateListener = WebViewActivityListener(this)

            // set up vertical and horizontal scrollbars
            // ensure the webview is layed out correctly
            applyLayout(webView)

            val webViewContainer = LinearLayout(this)

            webViewContainer.orientation = LinearLayout.VERTICAL
            webViewContainer.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

            // insert margins if needed for android 15
            this.applyWindowInsets(webViewContainer)

            // add the toolbar to the layout
            webViewContainer.addView(toolbar)
            // add the webview to the layout
            webViewContainer.addView(webView)

            // add webview to the UI and display the activity
            this@TRWebViewActivity.setContentView(webViewContainer)

            // if not a large screen, lock portrait when the toggle is enabled
            val isLargeScreenDevice = try {
                // If the resource cannot be read, the device is treated as a small screen.
                resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (t: Throwable) {
                false
            }

            if (!isLargeScreenDevice) {
                val portraitLockEnabled = FeatureToggles.isToggleEnabled("portrait_lock")

            if (portraitLockEnabled) {
                // Posted to the web view's queue, so the orientation request runs after onCreate
                // has set the content view rather than during it.
                webView.post { this.lockPortrait() }
            }
        }

        // Reached only when setup finishes without throwing. onDestroy resets it to NONE.
        SdkController.openWebViewType = WebViewType.SURVEY_WALL
    } catch (t: Throwable) {
            RemoteLogger.logRemote("TRWebViewActivity.onCreate", "Exception occurred: ", t)
            finish()
        }
    }

    /**
     * Frame values are multiplied by the system display density and truncated. For example, width
     * 300 at density 2.625 gives 787 px. A missing width or height falls back to MATCH_PARENT, and
     * a missing x or y gives a margin of 0.
     */
    private fun applyLayout(view: WebView) {
        view.isVerticalScrollBarEnabled = true
        view.isHorizontalScrollBarEnabled = true
        // Overrides the line above: vertical scrolling stays on only when scrolling == 1, and is
        // off when settings are absent. Horizontal always stays on.
        view.isVerticalScrollBarEnabled = config.webView?.scrolling == 1

        // construct layout params for webview
        val frame = config.webView?.frame

        // Gets the display metrics (need screen density for pixel conversion)
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val density = displayMetrics.density

        val width = (frame?.width?.let { it * density }?.toInt()) ?: ViewGroup.LayoutParams.MATCH_PARENT
        val height = (frame?.height?.let { it * density }?.toInt()) ?: ViewGroup.LayoutParams.MATCH_PARENT

        val layoutParams = RelativeLayout.LayoutParams(width, height).apply {
            leftMargin = (frame?.x?.let { it * density }?.toInt()) ?: 0
            topMargin = (frame?.y?.let { it * density }?.toInt()) ?: 0
        }
        view.layoutParams = layoutParams

        // customize the background and corner radius
        config.webView?.layer?.let {
            // The new background is a GradientDrawable that carries only the layer's corner
            // radius, when one is given. It replaces the web view's existing background.
            view.background = GradientDrawable().also { drawable ->
                // fetch the corner radius from the layer
                it.cornerRadius?.let { radius -> drawable.setCornerRadius(radius) }
            }
        }
    }

    /**
     * Detaches first so the returned view has no parent when onCreate adds it to the new
     * container. On the restore path it clears the flag and returns the existing view. If the
     * manager or its view is null, the !! throws into onCreate's catch.
     */
    private fun obtainWebView(): WebView {
        detachWebView()

        if (restoring) {
            restoring = false
            return SdkController.webViewManager?.surveyWallWebView!!
        }

        // create a webview
        SdkController.webViewManager?.let {

            // Builds a fresh view with JavaScript and DOM storage on. It exposes a
            // SurveyWallJsBridge to page scripts under the name "Android", wired to an
            // OfferNavigationHandler for this activity and view.
            it.surveyWallWebView = WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.setDomStorageEnabled(true)

                this.addJavascriptInterface(SurveyWallJsBridge(OfferNavigationHandler(this@TRWebViewActivity, this)), "Android")

                // hand this webview to the pending window-creation message
                val message = SdkController.webViewManager?.pendingMessage

                // The pending message carries a WebView.WebViewTransport in obj. Setting its
                // webView and sending the message hands this new view to whoever requested the
                // window.
                val transport = message?.obj as WebView.WebViewTransport?
                transport?.webView = this

                // A message with no target cannot be delivered, so it is reported to the manager
                // as an error event and not sent.
                if (message?.target != null) {
                    message.sendToTarget()
                } else {
                    SdkController.webViewManager?.captureSdkError(
                        SdkEventDetail(
                            "WebViewTransport - Target Was Null",
                            this@TRWebViewActivity::class.java.simpleName
                        ), EventType.ERROR, true
                    )
                }
                // The client is attached after the transport message is dispatched.
                webViewClient = ActivityWebViewClient(this@TRWebViewActivity)
            }
        }

        return SdkController.webViewManager?.surveyWallWebView!!
    }

    /**
     * Everything here depends on navigationBar. When it is null the toolbar gets no title, color,
     * back icon or buttons, and the rotate button with id tr_rotate_button_id never exists.
     */
    private fun configureToolbar(toolbar: Toolbar, view: WebView) {

        // configure the toolbar
        config.navigationBar?.let { navigationBar ->
            toolbar.title = navigationBar.title
            toolbar.background = ColorDrawable(Color.parseColor(navigationBar.backgroundColor))

            // add a back button to the toolbar
            toolbar.navigationIcon =
                ContextCompat.getDrawable(this, R.drawable.baseline_arrow_back_black_18)
            // The back arrow goes through onCloseClicked, not onBackPressed. In CloseButtonState
            // it asks the page to close instead of finishing the activity.
            toolbar.setNavigationOnClickListener { onCloseClicked(this, view, it) }

            val reloadIcon: Drawable? =
                ContextCompat.getDrawable(toolbar.context, R.drawable.ic_reload_black_24dp)
            val reloadImageButton = ImageButton(toolbar.context).apply {
                setImageDrawable(reloadIcon)
                setBackgroundColor(Color.TRANSPARENT)
                // Both buttons use END gravity. Their margins, 16 dp and 28 dp, become 32 px and
                // 56 px at density 2.
                layoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.END).apply {
                    marginEnd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
                }
                setOnClickListener { onReloadClicked(this@TRWebViewActivity, view, it) }
            }

            // rotation button to allow user to rotate screen
            val rotateDeviceIcon: Drawable? =
                ContextCompat.getDrawable(toolbar.context, R.drawable.mobile_devices_rotate)?.apply {
                setTint(Color.parseColor("#000000"))
            }
            val rotateDeviceImageButton = ImageButton(toolbar.context).apply {
                setImageDrawable(rotateDeviceIcon)
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.END).apply {
                    marginEnd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0f, context.resources.displayMetrics).toInt()
                }
                setOnClickListener { onRotateClicked(this@TRWebViewActivity, it) }
                // The id lets onConfigurationChanged find this button later to show or hide it.
                id = R.id.tr_rotate_button_id
            }

            toolbar.addView(reloadImageButton)
            toolbar.addView(rotateDeviceImageButton)

            val isLargeScreenDevice = try {
                resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (t: Throwable) {
                false
            }

            // This hides the button only when the activity is created. onConfigurationChanged
            // rechecks using DeviceUtils instead of the resource flag.
            if (isLargeScreenDevice) {
                rotateDeviceImageButton.visibility = View.GONE
            }
        }
    }

    /**
     * The listener runs on every inset dispatch, so the notch flag and the margins follow changes
     * such as rotation.
     */
    private fun applyWindowInsets(webViewContainer: LinearLayout) {
        // insert margins if needed for android 15
        ViewCompat.setOnApplyWindowInsetsListener(webViewContainer) { view: View, windowInsets: WindowInsetsCompat ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // Records whether the current insets report a display cutout. Failures while
                    // storing it are ignored.
                    ParameterStore.setHasNotch(this@TRWebViewActivity, windowInsets.displayCutout != null)
                } catch (t: Throwable) {

                }
            }
            // on API 35 and up the system window insets are applied as margins
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // The system bar insets become margins on the container, keeping the toolbar and
                // web view clear of the bars.
                val insets = windowInsets.systemWindowInsets

                view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = insets.top
                    leftMargin = insets.left
                    bottomMargin = insets.bottom
                    rightMargin = insets.right
                }
            }
            // The insets are consumed here, so the toolbar and web view children receive none.
            windowInsets.consumeSystemWindowInsets()
        }
    }

    /**
     * Same rule as onBackInvoked. It finishes in CloseButtonState and otherwise shows the abandon
     * dialog, and does nothing if the manager has no web view.
     */
    override fun onBackPressed() {
       if (state == CloseButtonState) finish() else SdkController.webViewManager?.surveyWallWebView?.let {
            showExitDialog(it)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Unit {
        // Passes the result straight to the superclass. Nothing here acts on granted permissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Clearing restoring here means a save followed by a return to the foreground does not keep
     * the web view alive when the activity is later destroyed.
     */
    override fun onResume() {
        super.onResume()
        // This instance is back in front, so a state saved while it was away no longer means a
        // restore; onDestroy destroys the webview again.
        restoring = false
        val orchestrator = SdkController.webViewManager

        // A manager without a web view also triggers this finish, as does a missing manager.
        if (orchestrator?.surveyWallWebView == null) {
            if (LogSettings.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] $logTag", "onResume() orchestrator null.  exit survey wall.", null)
            }

            finish() //we have no webview available

            return
        }

        // Removes the in-progress notification that onPause may have posted.
        NotificationUtils.closeActiveNotification(this@TRWebViewActivity)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // hide the rotate button when the device counts as a large screen device
        try {
            // The !! throws when the rotate button was never added because navigationBar was null.
            // The empty catch swallows that.
            findViewById<View>(R.id.tr_rotate_button_id)!!.apply {
                visibility = if (DeviceUtils.isLargeScreenDevice(this@TRWebViewActivity)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        } catch (t: Throwable) {
        }
    }

    /**
     * Paired with the read in onCreate. If the activity is destroyed before onResume runs again,
     * onDestroy leaves the web view intact.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // store a flag to tell onCreate() that we are being restored.
        outState.putBoolean("restore", true)
        restoring = true
    }

    /**
     * Three conditions must all hold for a notification: state is AbandonState, the
     * active_survey_notification toggle is on, and POST_NOTIFICATIONS is granted. Otherwise
     * nothing is posted.
     */
    override fun onPause() {
        super.onPause()

        // only show the in-progress notification while a survey is open
        if (state != AbandonState) {
            return
        }

        // only show if the notification toggle is enabled.
        val activityNotification = FeatureToggles.isToggleEnabled("active_survey_notification")

        if (!activityNotification) {
            return
        }

        // show in-progress notification
        try {
            val notificationManager = NotificationManagerCompat.from(this)
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                NotificationUtils.createNotificationChannel(this)
                // tapping the notification brings the user back to this activity
                val intentOfActivity = Intent(this, this::class.java)
                intentOfActivity.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                val pmIntent = PendingIntent.getActivity(this, 0, intentOfActivity, PendingIntent.FLAG_IMMUTABLE)
                val builder = NotificationCompat.Builder(this, "com.minolin.tapsdk.offers_notification_channel_id")
                    .setSmallIcon(R.drawable.ic_stat_assignment)
                    .setContentTitle("Survey In-progress..")
                    .setContentText("Tap here to return!")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pmIntent)
                    .setAutoCancel(true)
                // A fixed id means repeated pauses update one notification rather than stacking
                // new ones.
                notificationManager.notify(3187027, builder.build())
            }
        } catch (t: Throwable) {
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
       dialog.dismiss()
    }

    /**
     * Order matters. The page script runs while the web view still exists, then the view is
     * detached, and only then is it destroyed unless a restore is pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        NotificationUtils.closeActiveNotification(this)

        if (this@TRWebViewActivity.state == CloseButtonState) {
            // Leaving while in CloseButtonState tells the page its wall is closing.
            SdkController.webViewManager?.evaluateScript("closeSurveyWall()")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (backCallback != null) {
                    this.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(
                        backCallback as OnBackInvokedCallback
                    )
                }
            } catch (t: Throwable) {
                // ignore
            }
        }

        // The view is removed from this activity's layout even when it is kept for the recreated
        // instance.
        this@TRWebViewActivity.detachWebView()

        // the webview is kept alive when the activity is being restored
        if (!restoring) {
            val orchestrator = SdkController.webViewManager
            orchestrator?.surveyWallWebView?.let {
                try {
                    it.destroy()
                } catch (e: Exception) {
                }
            }

            // Clearing the reference makes a later onResume or onCreate treat the web view as
            // gone.
            SdkController.webViewManager?.surveyWallWebView = null
        }

        // Drops the manager's hold on this instance's listener and any transport message still
        // pending.
        SdkController.webViewManager?.screenStateListener = null
        SdkController.webViewManager?.pendingMessage = null
        
        SdkController.openWebViewType = WebViewType.NONE
    }

    companion object {

        @JvmField
        var destroyed: Boolean = true

        /**
         * Does nothing on large screens. Portrait flips to landscape, and any other current
         * orientation is set to portrait.
         */
        private fun onRotateClicked(
            activity: TRWebViewActivity,
            view: View
        ) {
            if (DeviceUtils.isLargeScreenDevice(activity)) {
                return
            }
            activity.requestedOrientation = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        /**
         * In CloseButtonState this only calls closeSurveyWall() in the page and leaves the
         * activity open. Any other state shows the abandon dialog.
         */
        private fun onCloseClicked(activity: TRWebViewActivity, webView: WebView, it: View) {
            if (activity.state == CloseButtonState) {
                SdkController.webViewManager?.evaluateScript("closeSurveyWall()")
            } else {
                activity.showExitDialog(webView)
            }
        }

        /**
         * A non-null result from UrlInterceptor.loadUrlWithToken means the current URL was
         * reloaded with a token. Only a null result falls through to a plain reload.
         */
        private fun onReloadClicked(activity: TRWebViewActivity, webView: WebView, it: View) {
            val loadedWithToken = UrlInterceptor.loadUrlWithToken(webView, webView.url)

            if (loadedWithToken != null) {
                return
            }

            // otherwise fall back to a plain reload
            webView.reload()
        }

        /**
         * Runs abandonSurvey() in the page with a UrlLoader for this web view. The AlertDialog
         * closes on its own after a button click, so there is no dismiss call here.
         */
        private fun onAbandonConfirmed(webView: WebView, dialog: DialogInterface, which: Int) {
            SdkController.webViewManager?.evaluateScript("abandonSurvey()", UrlLoader(webView))
        }

        /**
         * Target of the API 33+ back callback, applying the same rule as onBackPressed.
         */
        private fun onBackInvoked(activity: TRWebViewActivity) {
            if (activity.state == CloseButtonState) {
                activity.finish()
            } else {
                SdkController.webViewManager?.surveyWallWebView?.let {
                    activity.showExitDialog(it)
                }
            }
        }

        /**
         * Also used by the portrait_lock toggle path in onCreate, where the call is posted to the
         * web view after the layout is set.
         */
        @SuppressLint("SourceLockedOrientationActivity")
        private fun TRWebViewActivity.lockPortrait() {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
