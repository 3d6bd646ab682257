/*
 * Forwards one TRError to the bridge's error callback, which is read when invoked, so a callback
 * replaced after construction is the one that gets it.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyDidError(
    private val bridge: WebViewJsInterface,
    private val error: TRError
){
    operator fun invoke() {
        try {
            // Without an error callback, nothing is called.
            bridge.errorCallback?.onMinoLinDidError(error)
        } catch (t: Throwable) {
            // Errors thrown from the error callback are logged remotely, never rethrown.
            logRemote("TRJSInterface.onMinoLinDidError", "callback failed: ", t)
        }
    }
}
