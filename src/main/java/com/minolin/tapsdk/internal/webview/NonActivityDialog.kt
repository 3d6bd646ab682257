/*
 * Shows a web view in a Dialog over an activity held through a weak reference, and sizes and
 * places the dialog window from a portrait or landscape DialogConfig. onActivityCreated picks the
 * config by comparing the system display's height and width, then createDialog builds the Dialog,
 * gets the shared dialogWebView from SdkController.webViewManager through initWebView, wires the
 * key and touch listeners and positions the window through showDialog. onConfigurationChanged
 * calls showDialog again with the other config, so createDialog must have run first, because
 * dialog is lateinit. onActivityDestroyed tears everything down, but keeps the web view when
 * restoreState says a recreated activity will take it back.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.WebViewType
import com.minolin.tapsdk.internal.ClearOverlayCallback
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.models.configuration.DialogConfig
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.state.CloseButtonState
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * onFinished is invoked only from onActivityDestroyed, and only when the held activity goes away
 * without restoreState set.
 */
internal class NonActivityDialog(
    private val onFinished: ClearOverlayCallback,
) {
    var statusText: String = ""
    /**
     * Starts as the no-op callback from init and is replaced in onActivityCreated with the
     * manager's content error callback.
     */
    private var errorCallback: TRErrorCallback
    private lateinit var dialog: Dialog
    /**
     * A weak reference, so holding the dialog does not keep a destroyed activity from being
     * garbage collected; getActivity returns null once it is collected.
     */
    internal var activityRef: WeakReference<Activity>? = null
    /**
     * Passed as both of the last two arguments of WebViewLayoutHelper.adjustFrameForScreen in
     * showDialog.
     */
    internal var frameY: Float = 0f
    /**
     * -1 means no fixed height; any other value is used as the window height, with bottom gravity,
     * but only when showDialog runs with updateDimensions true.
     */
    internal var fixedHeight: Int = -1
    /**
     * Read from the RESTORE key of the saved state; it decides whether initWebView reuses the
     * existing web view and whether onActivityDestroyed destroys it.
     */
    internal var restoreState = false
    internal var portraitConfig: DialogConfig? = null
    internal var landscapeConfig: DialogConfig? = null
    internal lateinit var backButtonState: WebViewState
    internal var firstHeightChange = true

    fun getActivity(): Activity? = activityRef?.get()

    /**
     * Cancelling, rather than dismissing, fires the OnCancelListener set in createDialog, which
     * sends CLOSE_DIALOG to the page and clears both configs.
     */
    fun cancelDialog() {
        if (this::dialog.isInitialized && dialog.isShowing) {
            dialog.cancel()
        }
        // closes the invisible host activity as well
        CoroutineScope(Dispatchers.Main).launch {
            getActivity()?.finish()
        }
    }

    /**
     * Copies the window's current attributes, overrides gravity, size and offsets from the config
     * frame, and then shows the dialog; any missing frame dimension reports MISSING_ATTRIBUTE and
     * returns before show.
     */
    private fun showDialog(
        dialog: Dialog,
        config: DialogConfig?,
        errorCallback: TRErrorCallback,
        updateDimensions: Boolean,
    ) {
        // A null config is only reported here on a configuration change (updateDimensions true);
        // on first creation createDialog handles the null config itself after this returns.
        if (config == null) {
            if (updateDimensions) {
                SdkController.webViewManager?.evaluateScript(CLOSE_DIALOG)
                errorCallback.onMinoLinDidError(
                    TRError(
                        TapErrorCodes.MISSING_ATTRIBUTE.code,
                        TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                    )
                )
                cancelDialog()
            }
            return
        }

        val frame = config.webView?.frame
        val dialogWindow = dialog.window
        val params = WindowManager.LayoutParams()
        params.copyFrom(dialogWindow?.attributes)

        params.windowAnimations = R.style.QuickQuestionsAnimation
        // With fixedHeight 400 and updateDimensions true, gravity is BOTTOM|START and the height
        // below becomes 400 px; in every other case the window is anchored top-start.
        params.gravity = if (fixedHeight == -1 || !updateDimensions) Gravity.TOP or Gravity.START
        else Gravity.BOTTOM or Gravity.START

        // This runs before width, height, x and y are read from frame, so whatever the helper does
        // to frame is reflected in the params below.
        if (frame != null) {
            getActivity()?.let { activity ->
                WebViewLayoutHelper.adjustFrameForScreen(
                    activity,
                    frame,
                    frameY,
                    frameY
                )
            }
        }

        // For example, a width of 320 dp at density 2.0 gives 640 px; toInt truncates, so 100.25
        // dp at 2.0 gives 200.
        val frameWidth = frame?.width?.dpToPixels()
        if (frameWidth != null) {
            params.width = frameWidth
        } else {
            errorCallback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.MISSING_ATTRIBUTE.code,
                    TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                )
            )
            // Returning here leaves the dialog unshown but not cancelled, and the host activity
            // stays open.
            return
        }

        val frameHeight = frame?.height?.dpToPixels()
        if (frameHeight != null) {
            params.height = if (fixedHeight != -1 && updateDimensions) fixedHeight else frameHeight
        } else {
            errorCallback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.MISSING_ATTRIBUTE.code,
                    TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                )
            )
            return
        }

        // The offsets are relative to the gravity corner chosen above; a missing x or y places the
        // window flush against that corner.
        params.x = frame?.x?.dpToPixels() ?: 0
        params.y = frame?.y?.dpToPixels() ?: 0

        dialogWindow?.attributes = params

        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Eight radii give an x and y radius for each of the four corners, so all corners are
            // rounded equally.
            cornerRadii = FloatArray(8) {
                CORNER_SIZE
            }
            setColor(Color.TRANSPARENT)
        }
        dialogWindow?.setBackgroundDrawable(background)

        dialog.show()
    }

    /**
     * Only a first activity, the activity already held, or an activity restored from state
     * carrying the RESTORE key is adopted; any other activity is ignored.
     */
    fun onActivityCreated(activity: Activity, savedState: Bundle?) {
        try {
            if (getActivity() == null || getActivity() === activity || savedState?.containsKey(RESTORE) == true) {
                activityRef = WeakReference(activity)
                savedState?.let {
                    restoreState = it.getBoolean(RESTORE, false)
                }

                // Falls back to logError, which does nothing, when the manager has no content error
                // callback.
                errorCallback =
                    (SdkController.webViewManager?.contentErrorCallback) ?: TRErrorCallback(::logError)

                // A square display counts as portrait because of >=.
                getActivity()?.let {
                    createDialog(
                        errorCallback,
                        if (Resources.getSystem().displayMetrics.heightPixels
                            >= Resources.getSystem().displayMetrics.widthPixels
                        ) portraitConfig
                        else landscapeConfig,
                    )
                }
                SdkController.openWebViewType = WebViewType.INTERSTITIAL
            }
        } catch (t: Throwable) {
            // Any failure during setup logs remotely and closes both the dialog and the host
            // activity.
            RemoteLogger.logRemote(TAG_ON_CREATE, "Exception occurred: ", t)
            cancelDialog()
        }
    }

    private fun initWebView(): WebView {
        // A View can have only one parent. The reused dialogWebView is removed from its old
        // container first, or addContentView would reject it.
        detachWebView()
        // The flag is cleared so that only the first creation after a restore reuses the old web
        // view; later creations build a new one.
        if (restoreState) {
            restoreState = false
            return SdkController.webViewManager?.dialogWebView!!
        }
        // The pending Message carries a WebView.WebViewTransport; setting the new WebView on it
        // and sending the message hands that view to whoever asked for the new window.
        val webViewMessage = SdkController.webViewManager?.pendingMessage
        // Closing is only requested here, and execution continues, so a web view is still created,
        // just without a transport handoff.
        if (webViewMessage?.obj == null) {
            RemoteLogger.logRemote(TAG_INIT, "webViewMessage or its object is null")
            cancelDialog()
        }
        getActivity()?.let { activity ->
                SdkController.webViewManager?.apply {
                    val webView = WebView(activity)
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.setBackgroundColor(Color.TRANSPARENT)
                    webViewMessage?.obj?.let { transport ->
                        try {
                            (transport as WebView.WebViewTransport).setWebView(webView)
                            webViewMessage.sendToTarget()
                        } catch (t: Throwable) {
                            RemoteLogger.logRemote(TAG_INIT, "webView transport failed", t)
                            cancelDialog()
                        }
                    }
                    webView.webViewClient = ContentWebViewClient(this@NonActivityDialog)
                    // Stored on the manager so that detachWebView, a later restore and
                    // onActivityDestroyed all act on this same instance.
                    dialogWebView = webView
                }
        }

        return SdkController.webViewManager?.dialogWebView!!
    }

    /**
     * Exceptions from building the dialog and the web view, including initWebView, are caught
     * below, which logs and cancels.
     */
    private fun createDialog(errorCallback: TRErrorCallback, config: DialogConfig?) {
        getActivity()?.let {
            try {
                dialog = Dialog(it)

                val webView = initWebView()
                // Every new dialog starts in CloseButtonState, so back closes at once until the
                // registered StateChangeHandler is used.
                backButtonState = CloseButtonState
                val stateChangeHandler = StateChangeHandler(this, dialog)
                SdkController.webViewManager?.screenStateListener = stateChangeHandler
                attachKeyListener(dialog, config)

                // The web view is attached before showDialog so it is in place when the window is
                // first shown.
                dialog.addContentView(webView, layoutWebView(webView, config))
            } catch (t: Throwable) {
                RemoteLogger.logRemote(TAG_CREATE_DIALOG_NO_ACTIVITY, "Exception occurred: ", t)
                cancelDialog()
                return
            }
            // With updateDimensions false, fixedHeight is ignored and a null config returns
            // silently, leaving the error to the null branch below.
            showDialog(dialog, config, errorCallback, false)

            dialog.run {
                // allowsTouchPassthrough set to 1 lets a touch outside the window cancel the
                // dialog; any other value, or a missing value, keeps it open.
                if (config?.viewConfig?.allowsTouchPassthrough == 1) setCanceledOnTouchOutside(true)
                else setCanceledOnTouchOutside(false)

                setOnCancelListener {
                    SdkController.webViewManager?.evaluateScript(CLOSE_DIALOG)
                    // Clearing both configs means a later showDialog from onConfigurationChanged
                    // takes its null-config path and reports an error.
                    portraitConfig = null
                    landscapeConfig = null
                }
            }

            when(config) {
                null -> {
                    SdkController.webViewManager?.evaluateScript(CLOSE_DIALOG)
                    errorCallback.onMinoLinDidError(
                        TRError(
                            TapErrorCodes.MISSING_ATTRIBUTE.code,
                            TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                        ),
                    )
                    cancelDialog()
                    return
                }
                else -> {
                    dialog.window?.run {
                        // This replaces the QuickQuestionsAnimation set in showDialog, but only
                        // until the next showDialog call sets it again.
                        setWindowAnimations(R.style.DialogAnimation) // Set the animation
                        // A missing alpha gives 0, so nothing behind the dialog is dimmed.
                        setDimAmount(config.viewConfig?.alpha ?: 0f) // Set the background opacity
                    }
                }
            }
        }
    }

    /**
     * Configures the key listener for the back button
     */
    private fun attachKeyListener(dialog: Dialog, config: DialogConfig?) =
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // CloseButtonState is set in createDialog, and there back closes at once. Any
                // other state asks for confirmation first.
                when (backButtonState) {
                    CloseButtonState -> {
                        cancelDialog()
                        SdkController.webViewManager?.evaluateScript(CLOSE_DIALOG)
                    }
                    else -> {
                        // The confirmation only offers to abandon or close; the web view stays in
                        // place until one of them runs.
                        showAbandonDialog(config)
                    }
                }
                // Only the key-up of back is consumed, so the close or prompt happens once for
                // each press.
                return@setOnKeyListener true // The back button is handled here
            }
            false // Pass other key events to system
        }


    private fun layoutWebView(
        webView: WebView,
        config: DialogConfig?
    ): ViewGroup.LayoutParams? {
        // The end result is horizontal scrollbars on and vertical scrollbars on only when the
        // config's scrolling is exactly 1.
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        webView.isVerticalScrollBarEnabled = config?.webView?.scrolling == 1
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Each touch-down starts a health check with a NonActivityTouchDismissHandler for this
        // view; the touch itself still reaches the WebView.
        webView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                SdkController.webViewManager?.let { manager ->
                    manager.checkOrcaHealth(
                        NonActivityTouchDismissHandler(
                            view,
                            this,
                            manager
                        )
                    )
                }
            }
            // don't consume the event
            false
        }
        // Returns the same params just set on the view, which addContentView then uses.
        return webView.layoutParams
    }

    private fun showAbandonDialog(config: DialogConfig?) {
        getActivity()?.let {
            val builder = AlertDialog.Builder(
                it,
                android.R.style.Theme_Material_Light_Dialog
            )
            // Every label comes from the config's abandon item, and a null config leaves the
            // title, message and buttons without text.
            builder.setTitle(config?.navigationBar?.abandonNavItem?.title)
                .setMessage(config?.navigationBar?.abandonNavItem?.abandonModal?.message)
                .setPositiveButton(
                    config?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle
                ) { _, _ ->
                    SdkController.webViewManager?.evaluateScript(ABANDON_SURVEY)
                }
                .setNegativeButton(
                    config?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle
                ) { _, _ ->
                    cancelDialog()
                }
            val alertDialog = builder.create()
            alertDialog.show()
            // The background is set after show, so the window exists; parseColor throws on a
            // malformed color, which only affects the look and is logged at DEBUG level.
            config?.navigationBar?.let { navigationBar ->
                try {
                    alertDialog.window?.setBackgroundDrawable(
                        ColorDrawable(Color.parseColor(navigationBar.backgroundColor))
                    )
                } catch (e: Exception) {
                    if (LogSettings.logLevel == LogLevel.DEBUG) {
                        Log.e("[TR] $TAG", "showAbandonDialog() could not set background drawable: $e")
                    }
                }
            }
        }
    }

    /**
     * Dismissing instead of cancelling skips the OnCancelListener, so the stored configs survive
     * and can be applied again.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        if (this::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
        getActivity()?.let {
            if (Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels) {
                // updateDimensions true here lets fixedHeight and bottom gravity take effect, and
                // makes a missing config close the dialog.
                showDialog(dialog, portraitConfig, errorCallback,true)
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                    if (this::dialog.isInitialized && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }

                showDialog(dialog, landscapeConfig, errorCallback,true)
            }
        }
    }

    /**
     * Destruction of any other activity is ignored, which keeps a second activity from tearing
     * down this dialog.
     */
    fun onActivityDestroyed(activity: Activity) {
        getActivity()?.let { heldActivity ->
            if (heldActivity == activity) {
                if (this::dialog.isInitialized && dialog.isShowing) {
                    // When restoring, dismiss avoids the cancel listener, so CLOSE_DIALOG is not
                    // sent and the configs remain for the recreated activity.
                    if (restoreState) {
                        dialog.dismiss()
                    } else {
                        dialog.cancel()
                    }
                }
                // Detaching frees the web view from the dying window, so a restored activity can
                // add it again through initWebView.
                detachWebView()
                if (!restoreState) {
                    SdkController.webViewManager?.dialogWebView?.let {
                        try {
                            // The web view is destroyed only when no restore is pending, and the
                            // shared reference is cleared afterward either way.
                            it.destroy()
                        } catch (e: Exception) {
                            // a failed destroy is not fatal; the reference is cleared below
                        }
                    }
                    SdkController.webViewManager?.dialogWebView = null
                    onFinished.invoke()
                }
                // Only the destruction of this dialog's own host ends the interstitial state.
                SdkController.openWebViewType = WebViewType.NONE
            }
        }
    }


    /**
     * Detaches the webview from the current layout to be reused elsewhere
     */
    private fun detachWebView() {
        // When the web view has no parent, casting null to ViewGroup throws, and the catch turns
        // that into a no-op.
        SdkController.webViewManager?.dialogWebView?.let {
            try {
                (it.parent as ViewGroup).removeView(it)
            } catch (e: Exception) {
                // the webview has no parent, nothing to detach
            }
        }
    }

    /**
     * Converts a DP dimension to pixels
     */
    internal fun Float?.dpToPixels(): Int? {
        // Uses the system display density, not the activity's, so both the frame sizes and the
        // orientation checks come from system metrics.
        val density = Resources.getSystem().displayMetrics.density
        return this?.times(density)?.toInt()
    }

    private companion object {
        const val TAG = "TRLog_NDA"
        const val TAG_INIT = "TRDialogNonActivity.initWebView"
        const val TAG_ON_CREATE = "TRDialogNonActivity.onCreate"
        const val TAG_CREATE_DIALOG_NO_ACTIVITY = "TRDialogNonActivity.createDialog"
        const val ABANDON_SURVEY = "abandonSurvey()"
        const val CLOSE_DIALOG = "closeDialog()"
        /**
         * Key in the saved-state Bundle that both lets onActivityCreated adopt a new activity and
         * sets restoreState.
         */
        const val RESTORE = "restore"
        const val CORNER_SIZE = 20f
        /**
         * The init block uses this as the starting errorCallback, so errors raised before
         * onActivityCreated are dropped.
         */
        fun noOpErrorCallback(@Suppress("UNUSED_PARAMETER") error: TRError) {

        }

        /**
         * Used in onActivityCreated when the manager has no content error callback.
         */
        fun logError(trError: TRError) {
        }
    }

    init {
        errorCallback = TRErrorCallback(::noOpErrorCallback)
    }
}
