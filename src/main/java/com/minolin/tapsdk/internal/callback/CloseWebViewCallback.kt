package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.state.ClosedState
import com.minolin.tapsdk.internal.utils.RemoteLogger

internal class CloseWebViewCallback(private val jsInterface: WebViewJsInterface) {
    /**
     * Nothing happens when no listener is set. A throwing listener is logged remotely and never
     * rethrown.
     */
    operator fun invoke(){
        try {
            jsInterface.stateListener?.invoke(ClosedState)
        } catch (throwable: Throwable) {
            RemoteLogger.logRemote("TRJSInterface.closeWebView", "callback failed: ", throwable = throwable)
        }
    }
}
