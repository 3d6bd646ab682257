/*
 * Maps each state that the wall's WebView reports onto its activity.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.state.CloseButtonState
import com.minolin.tapsdk.internal.state.ClosedState

/**
 * Handles webview state changes for the TRWebViewActivity: ClosedState ends the wall, AbandonState
 * and CloseButtonState become its back-button state.
 */
internal class WebViewActivityListener(private val activity: TRWebViewActivity) : (WebViewState) -> Unit {
    override fun invoke(webViewState: WebViewState) {
        when (webViewState) {
            is ClosedState -> activity.finish()
            // AbandonState and CloseButtonState are matched by equality, while ClosedState is
            // matched by type. Any other state is ignored and leaves the stored state unchanged.
            AbandonState, CloseButtonState -> activity.state = webViewState
            else -> {}
        }
    }
}
