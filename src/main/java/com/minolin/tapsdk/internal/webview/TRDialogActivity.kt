/*
 * Shows the shared dialog WebView inside a Dialog laid over an empty full-screen activity, sized
 * and placed from one of two DialogConfig objects (portrait and landscape) decoded from intent
 * extras. onCreate decodes the configs and calls createDialog, which gets the web view from
 * initWebView, attaches it and hands off to showConfiguredDialog for size and position;
 * onConfigurationChanged sends the other orientation's config through that same method. State is
 * shared through SdkController.webViewManager: dialogWebView, pendingMessage and
 * screenStateListener. The restoring flag links onSaveInstanceState, onResume, initWebView and
 * onDestroy: while it is set, the web view is detached but not destroyed, so a recreated instance
 * reuses it.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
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
import android.webkit.WebView.WebViewTransport
import android.widget.FrameLayout

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.WebViewType
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.models.configuration.DialogConfig
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.state.CloseButtonState
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.ActivityUtils
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Activity that hosts a Dialog showing the shared dialog WebView. Its own content is an empty
 * full-screen container, so the dialog is the only visible part.
 */
internal class TRDialogActivity : Activity() {

    /**
     * Default settings, so malformed or unexpected extra JSON makes decodeFromString throw, which
     * onCreate's catch turns into closing the activity.
     */
    private val json = Json() { }
    /**
     * Other methods check isInitialized because a decode failure in onCreate reaches dismissDialog
     * and onDestroy before createDialog has assigned it.
     */
    private lateinit var dialog: Dialog
    /**
     * handleBackKey compares this with CloseButtonState to choose between closing at once and
     * asking first; createDialog sets it.
     */
    internal lateinit var backButtonState: WebViewState
    private var portraitConfiguration: DialogConfig? = null
    private var landscapeConfiguration: DialogConfig? = null
    /**
     * The untouched frame y of each orientation, passed to adjustFrameForScreen on every layout.
     */
    private var portraitFrameY: Float = 0F
    private var landscapeFrameY: Float = 0F
    /**
     * True between onSaveInstanceState and either onResume or a reuse in initWebView; while true,
     * onDestroy keeps the shared web view alive.
     */
    private var restoring = false

    /**
     * -1 means no forced height. Any other value is used only on calls from
     * onConfigurationChanged, which also anchor the window to the bottom; e.g. 600 gives a 600 px
     * tall window at BOTTOM or START.
     */
    internal var forcedHeight = -1
    /**
     * Starts as a no-op and is replaced in onCreate.
     */
    private var errorCallback: TRErrorCallback = TRErrorCallback {}

    override fun onConfigurationChanged(newConfig: Configuration) {

        super.onConfigurationChanged(newConfig)

        // Orientation comes from the system display size rather than newConfig; a square screen
        // counts as portrait.
        val portrait = Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels
        if (portrait) {
            showConfiguredDialog(dialog, portraitConfiguration, errorCallback, true)
        } else {
            // Only on API 33 exactly, the showing dialog is dismissed before showConfiguredDialog
            // shows it again with landscape attributes.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                if (::dialog.isInitialized && dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            showConfiguredDialog(dialog, landscapeConfiguration, errorCallback, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            ActivityUtils.allowShowFromLockscreen(TAG_NAME, this)

            savedInstanceState?.let {
                restoring = it.getBoolean("restore", false)
            }

            // The fallback sink is logError, which does nothing; the manager's
            // contentErrorCallback takes its place when one exists.
            errorCallback = TRErrorCallback { logError(it) }
            SdkController.webViewManager?.contentErrorCallback?.let {
                errorCallback = it
            }

            // Each extra is optional; a missing one leaves its config null, and showing that
            // orientation then reports MISSING_ATTRIBUTE.
            intent?.extras?.let {
                it.getString("portraitConfiguration")?.let { portrait ->
                    portraitConfiguration = json.decodeFromString<DialogConfig>(portrait)
                }
            }

            intent?.extras?.let {
                it.getString("landscapeConfiguration")?.let { landscape ->
                    landscapeConfiguration = json.decodeFromString<DialogConfig>(landscape)
                }
            }

            // Each orientation's frame y, which adjustFrameForScreen sets again on foldable devices.
            portraitFrameY = portraitConfiguration?.webView?.frame?.y ?: 0F
            landscapeFrameY = landscapeConfiguration?.webView?.frame?.y ?: 0F

            // Uses the same height >= width test as onConfigurationChanged to choose the starting
            // config.
            createDialog(
                errorCallback,
                if (Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels) portraitConfiguration else landscapeConfiguration
            )

            // The activity's own content is an empty container that fills the screen, so only the
            // dialog shows.
            val container = FrameLayout(this)
            container.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setContentView(container)

            // after a short delay, the first touch on the activity's own layout finishes it
            container.postDelayed({
                // The delayed block may run after the activity is gone, hence the check. The
                // listener removes itself, so finish is called once, and returns false to leave
                // the touch unconsumed.
                if (!isDestroyed) {
                    container.setOnTouchListener { _, _ ->
                        container.setOnTouchListener(null)
                        finish()
                        false
                    }
                }
            }, 2000)

            // onDestroy sets this back to NONE.
            SdkController.openWebViewType = WebViewType.INTERSTITIAL
        } catch (ex: Throwable) {
            // Any failure during setup is logged remotely and the activity closes.
            RemoteLogger.logRemote("TRDialogActivity.onCreate", "Exception occurred: ", ex)
            dismissDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // On a restore, dismiss skips the cancel listener, so closeDialog() is not sent and the
        // configs stay. Otherwise cancel runs onDialogCancel.
        if (::dialog.isInitialized && dialog.isShowing) {
            if (restoring) {
                dialog.dismiss()
            } else {
                dialog.cancel()
            }
        }

        // Always detached so the dying window doesn't keep it as a child; only a non-restoring
        // destroy also destroys it and clears the shared reference.
        detachWebView()
        if (!restoring) {
            SdkController.webViewManager?.dialogWebView?.let { webView ->
                try {
                    webView.destroy()
                } catch (ex: Exception) {
                    // a failed destroy is not fatal; the reference is cleared below
                }
            }
            SdkController.webViewManager?.dialogWebView = null
        }
        SdkController.openWebViewType = WebViewType.NONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved flag lets a recreated instance know it should reuse the existing web view.
        outState.putBoolean("restore", true)
        // Set here as well as in the bundle because onDestroy for this same instance reads the
        // flag. onResume clears it when this instance comes back instead.
        restoring = true
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Zero animation resources on both paths, so closing and opening the activity show no
            // transition.
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        // Back in front, so a state saved while away no longer means a restore.
        restoring = false
        // A null dialogWebView means there is nothing to show, so the activity ends.
        if (SdkController.webViewManager?.dialogWebView == null) {
            if (LogSettings.logLevel == LogLevel.DEBUG) Log.e("[TR] $TAG_NAME", "onResume() orchestrator null.  exit survey wall.")
            finish()
        }
    }

    /**
     * The shared web view is detached first, because a view that still has a parent can't be added
     * to the new dialog. When not restoring, a new WebView is made, placed in the pending
     * message's WebViewTransport and sent back to the message's target, then stored as
     * dialogWebView. When restoring, the existing one is reused and the flag cleared. The final !!
     * throws if no web view was stored, and createDialog's catch handles that.
     */
    private fun initWebView(): WebView {
        detachWebView()
        if (!restoring) {
            val webViewMessage = SdkController.webViewManager?.pendingMessage
            // A missing message is logged and finish is requested, but the code continues: a web
            // view is still created and stored.
            if (webViewMessage == null || webViewMessage.obj == null) {
                RemoteLogger.logRemote("TRDialogActivity.initWebView", "webViewMessage or its object is null", null)
                dismissDialog()
            }

            SdkController.webViewManager?.let { orchestrator ->
                val webView = WebView(this)
                webView.settings.apply {
                    this.javaScriptEnabled = true
                    domStorageEnabled = true
                }

                webView.setBackgroundColor(Color.TRANSPARENT)

                webViewMessage?.let { message ->
                    if (message.obj != null) {
                        try {
                            (message.obj as WebViewTransport).webView = webView
                            message.sendToTarget()
                        } catch (ex: Throwable) {
                            RemoteLogger.logRemote("TRDialogActivity.initWebView", "webView transport failed", ex)
                            dismissDialog()
                        }
                    }

                }

                webView.webViewClient = DialogWebViewClient(this)

                orchestrator.dialogWebView = webView
            }
        } else {
            restoring = false
        }
        return SdkController.webViewManager?.dialogWebView!!
    }

    /**
     * Uses cancel rather than dismiss, so the cancel listener, once set, runs before the activity
     * finishes.
     */
    internal fun dismissDialog() {
        if (::dialog.isInitialized) {
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
        finish()
    }

    private fun prepareWebView(
        webView: WebView,
        dialogConfig: DialogConfig?
    ): ViewGroup.LayoutParams {
        // Both scrollbars are turned on first. Only the vertical one is then set from scrolling ==
        // 1; the horizontal one stays on.
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true

        val scrolling = dialogConfig?.webView?.let { config ->
            config.scrolling == 1
        } ?: false

        webView.isVerticalScrollBarEnabled = scrolling

        webView.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        // Return false so web view click/tap events still happen.
        webView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                SdkController.webViewManager?.apply {
                    // Each touch-down asks the manager for a health check with a
                    // TouchDismissHandler for this view and activity; the touch itself still goes
                    // to the page.
                    checkOrcaHealth(TouchDismissHandler(v, this@TRDialogActivity, this))
                }
            }
            false
        }
        return webView.layoutParams
    }

    private fun createDialog(
        callback: TRErrorCallback,
        configuration: DialogConfig?
    ) {
        // Assigned before the try, so dismissDialog in the catch can cancel it.
        dialog = Dialog(this)

        try {
            // Order matters: the web view must exist and be detached before addContentView, and
            // listeners are bound before the dialog is shown.
            val webView = initWebView()
            backButtonState = CloseButtonState
            val stateListener = DialogStateListener(this, dialog)
            SdkController.webViewManager?.screenStateListener = stateListener

            bindKeyListener(dialog, configuration)

            dialog.addContentView(webView, prepareWebView(webView, configuration))
        } catch (ex: Throwable) {
            RemoteLogger.logRemote("TRDialogActivity.createDialog", "Exception occurred: ", ex)
            dismissDialog()
            return
        }

        // Passing false makes a null config return here silently; the null check below then
        // reports the error and closes.
        showConfiguredDialog(dialog, configuration, callback, false)

        // Touching outside cancels the dialog only when allowsTouchPassthrough equals 1; a null
        // viewConfig means no.
        dialog.setCanceledOnTouchOutside(configuration?.viewConfig?.let { view ->
            view.allowsTouchPassthrough == TAP_PASSTHRU_LETS_TAPS_THROUGH
        } ?: false)

        dialog.setOnCancelListener { onDialogCancel(this, it) }

        if (configuration == null) {

            SdkController.webViewManager?.evaluateScript("closeDialog()")
            callback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.MISSING_ATTRIBUTE.code,
                TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                )
            )
            dismissDialog()
            return
        }

        // Dim amount comes from viewConfig alpha, defaulting to 0 (no dimming), and is applied to
        // the activity window as well.
        dialog.window?.let {
            it.setWindowAnimations(R.style.DialogAnimation)

            val alpha = configuration.viewConfig?.alpha ?: 0f

            it.setDimAmount(alpha)
            window.setDimAmount(alpha)
        }
    }

    private fun bindKeyListener(
        dialog: Dialog,
        configuration: DialogConfig?
    ) {
        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            // wait for a KEYCODE_BACK, at 'up' time, to process as expected
            return@setOnKeyListener handleBackKey(this, configuration, dialogInterface, keyCode, event)
        }
    }

    /**
     * finishWithoutConfig is true only for rotation calls: then a null config sends closeDialog(),
     * reports the error and closes, and a set forcedHeight applies. Attributes start as a copy of
     * the current window's.
     */
    private fun showConfiguredDialog(
        dialog: Dialog,
        configuration: DialogConfig?,
        callback: TRErrorCallback,
        finishWithoutConfig: Boolean
    ) {
        if (configuration == null) {
            if (finishWithoutConfig) {
                SdkController.webViewManager?.evaluateScript("closeDialog()")
                callback.onMinoLinDidError(
                    TRError(
                        TapErrorCodes.MISSING_ATTRIBUTE.code,
                        TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                    )
                )
                dismissDialog()
                return
            }
            return
        }

        val frame = configuration.webView?.frame

        val window = dialog.window

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window?.attributes)
        lp.windowAnimations = R.style.QuickQuestionsAnimation

        lp.gravity = if (forcedHeight == -1 || !finishWithoutConfig) {
            Gravity.TOP or Gravity.START
        } else {
            Gravity.BOTTOM or Gravity.START
        }

        // adjustFrameForScreen may change the frame in place, using the saved per-orientation y
        // values, before the frame is measured.
        frame?.let { WebViewLayoutHelper.adjustFrameForScreen(this, it, portraitFrameY, landscapeFrameY) }
        // A missing width or height reports MISSING_ATTRIBUTE and returns before show, so the
        // window keeps its earlier attributes.
        if (frame?.width == null) {
            callback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.MISSING_ATTRIBUTE.code,
                    TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                )
            )
            return
        }

        // Converted with the system density and truncated; e.g. 320 dp at density 2.75 gives 880
        // px.
        lp.width = (dpToPx(frame.width) as Int)
        if (frame.height == null) {
            callback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.MISSING_ATTRIBUTE.code,
                    TapErrorCodes.MISSING_ATTRIBUTE.errorMessage()
                )
            )
            return
        }

        lp.height = if (forcedHeight == -1 || !finishWithoutConfig) {
            (dpToPx(frame.height) as Int)
        } else {
            forcedHeight
        }

        // A null x or y places the window at 0 on that axis from the gravity edge.
        lp.x = (dpToPx(frame.x) ?: 0)
        lp.y = (dpToPx(frame.y) ?: 0)

        window?.let {
            it.attributes = lp

            val gd = GradientDrawable()
            gd.shape = GradientDrawable.RECTANGLE
            // Eight values, an x and y radius for each corner, give 20 px rounding all round; the
            // fill is transparent, so only the page shows.
            gd.cornerRadii = floatArrayOf(
                20f,
                20f,  // top-left
                20f,
                20f,  // top-right
                20f,
                20f,  // bottom-right
                20f,
                20f   // bottom-left
            )
            gd.setColor(Color.TRANSPARENT)
            it.setBackgroundDrawable(gd)
        }

        dialog.show()
    }

    private fun handleBackKey(
        context: TRDialogActivity,
        configuration: DialogConfig?,
        dialogInterface: DialogInterface,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Only the back key's up event is handled; returning true keeps Dialog's own back handling
        // from also running, and other keys return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.action == KeyEvent.ACTION_UP) {
            // CloseButtonState, set in createDialog, closes at once. Any other state asks for
            // confirmation first.
            if (context.backButtonState == CloseButtonState) {
                // dismissDialog cancels the dialog, so onDialogCancel also runs.
                context.dismissDialog()
                SdkController.webViewManager?.evaluateScript("closeDialog()")
            } else { showAbandonDialog(configuration) }
            return true
        }
        return false
    }

    /**
     * Texts come from navigationBar.abandonNavItem. The positive button sends abandonSurvey() and
     * leaves the activity open; the negative one closes the activity.
     */
    private fun showAbandonDialog(configuration: DialogConfig?) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        builder.setTitle(configuration?.navigationBar?.abandonNavItem?.title)
        builder.setMessage(configuration?.navigationBar?.abandonNavItem?.abandonModal?.message)
        builder.setPositiveButton(
            configuration?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle,
        ) { dialog, which ->
            onAbandonSurvey(dialog, which)
        }

        builder.setNegativeButton(
            configuration?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle,
        ) { dialog, which ->
            onAbandonModalDismissed(this, dialog, which)
        }
        val dialog = builder.create()
        dialog.show()
        configuration?.navigationBar?.let {
            try {
                // A background color that can't be parsed is logged in debug builds and the
                // default background stays.
                dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(it.backgroundColor)))
            } catch (ex: Exception) {
                if (LogSettings.logLevel == LogLevel.DEBUG) Log.e("[TR] $TAG_NAME", "showAbandonDialog() could not set background drawable: $ex")
            }
        }
    }

    private fun detachWebView() {
        SdkController.webViewManager?.dialogWebView?.let {
            try {
                // A web view without a parent fails this cast; the exception is swallowed, since
                // there is nothing to remove.
                val parent = it.parent as ViewGroup
                parent.removeView(it)
            } catch (ignored: Exception) {
                // the web view has no parent
            }
        }
    }

    /**
     * Uses the system density, not this activity's resources. A null dp gives null, and the result
     * is truncated; e.g. 100.5 dp at density 3 gives 301.
     */
    private fun dpToPx(dp: Float?): Int? {
        val density = Resources.getSystem().displayMetrics.density
        return dp?.let { (dp * density).toInt() }
    }
    private companion object {
        /**
         * The default error sink; it drops the error.
         */
        fun logError(err: TRError) = Unit

        /**
         * The allowsTouchPassthrough value that lets a touch outside the dialog cancel it.
         */
        private const val TAP_PASSTHRU_LETS_TAPS_THROUGH = 1

        private fun onAbandonModalDismissed(
            context: TRDialogActivity,
            dialog: DialogInterface?,
            which: Int
        ) {
            context.dismissDialog()
        }

        private fun onAbandonSurvey(dialog: DialogInterface?, which: Int) {
            SdkController.webViewManager?.evaluateScript("abandonSurvey()")
        }

        private fun onDialogCancel(
            context: TRDialogActivity,
            dialog: DialogInterface?
        ) {
            SdkController.webViewManager?.evaluateScript("closeDialog()")
            // With both configs cleared, a rotation before the activity finishes finds no config
            // and closes through showConfiguredDialog.
            context.portraitConfiguration = null
            context.landscapeConfiguration = null
        }

        private const val TAG_NAME = "TRLog_DA"
    }
}
