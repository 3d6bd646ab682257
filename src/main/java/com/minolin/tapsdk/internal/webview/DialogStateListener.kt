/*
 * Applies the page's state changes to TRDialogActivity. Closing dismisses the dialog, the abandon
 * and close-button states become the activity's back button state, and a height resizes the dialog
 * window. Close and resize are posted to the main dispatcher, while the back state is set on the
 * calling thread.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Dialog
import android.content.res.Resources
import android.view.Gravity
import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.state.CloseButtonState
import com.minolin.tapsdk.internal.state.ClosedState
import com.minolin.tapsdk.internal.state.DimensionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles webview state changes for the TRDialogActivity, as StateChangeHandler does for the
 * NonActivityDialog. A new height pins the dialog to the bottom and is kept as its forced height.
 */
internal class DialogStateListener(private val activity: TRDialogActivity, private val dialog: Dialog) :
    (WebViewState) -> Unit {
    override fun invoke(webViewState: WebViewState) {
        when (webViewState) {
            is ClosedState -> CoroutineScope(Dispatchers.Main).launch { activity.dismissDialog() }
            AbandonState, CloseButtonState -> activity.backButtonState = webViewState
            is DimensionsState -> CoroutineScope(Dispatchers.Main).launch {
                // Converts the page height to pixels with the system density; 250.5 at density 3.0
                // gives 751.5, truncated to 751.
                activity.forcedHeight = (webViewState.height * Resources.getSystem().displayMetrics.density).toInt()
                dialog.window?.let { window ->
                    window.attributes = window.attributes.also {
                        it.gravity = Gravity.BOTTOM or Gravity.START
                        it.height = activity.forcedHeight
                    }
                }
            }
            else -> {}
        }
    }
}
