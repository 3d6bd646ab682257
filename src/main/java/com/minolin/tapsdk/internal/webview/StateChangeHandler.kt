/*
 * Maps web view states reported to the dialog onto dialog actions: closing, setting the
 * back-button behavior, or resizing. Resizes are launched on Dispatchers.Main in a new scope that
 * nothing keeps, so the window changes in DialogHeightAnimation run on the UI thread.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Dialog
import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.state.CloseButtonState
import com.minolin.tapsdk.internal.state.ClosedState
import com.minolin.tapsdk.internal.state.DimensionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles webview state changes for the NonActivityDialog.
 */
internal class StateChangeHandler(private val overlay: NonActivityDialog, private val dialog: Dialog) :
    (WebViewState) -> Unit {
    /**
     * ClosedState closes the dialog. AbandonState and CloseButtonState become the back-button
     * state. Any other state is ignored.
     */
    override fun invoke(webViewState: WebViewState) {
        when (webViewState) {
            is ClosedState -> overlay.cancelDialog()
            // AbandonState and CloseButtonState are matched by equality, while the other two are
            // matched by type.
            AbandonState -> overlay.backButtonState = AbandonState
            CloseButtonState -> overlay.backButtonState = CloseButtonState
            is DimensionsState -> {
                CoroutineScope(Dispatchers.Main).launch {
                    DialogHeightAnimation(overlay, webViewState, dialog).animate()
                }
            }

            else -> {}
        }
    }
}
