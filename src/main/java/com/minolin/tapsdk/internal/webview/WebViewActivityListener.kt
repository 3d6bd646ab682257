package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.internal.state.BackButtonState
import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.state.ClosedState

/**
 * Handles webview state changes for the TRWebViewActivity: ClosedState ends the wall, AbandonState
 * and BackButtonStates become its back-button state.
 */
internal class WebViewActivityListener(private val activity: TRWebViewActivity) : (BackButtonState) -> Unit {
    override fun invoke(webViewState: BackButtonState) {
        when (webViewState) {
            is ClosedState -> activity.finish()
            AbandonState, BackButtonStates -> activity.state = webViewState
            else -> {}
        }
    }
}
