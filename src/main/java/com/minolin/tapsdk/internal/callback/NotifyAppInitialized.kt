/*
 * Passes the init payload to the interface's onInitializedCallback; if that throws, the error is
 * logged remotely and swallowed, so it never reaches the caller.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.utils.RemoteLogger

internal class NotifyAppInitialized(private val jsInterface: WebViewJsInterface, private val payload: TRInitPayload) {
    operator fun invoke(){
        try {
            jsInterface.onInitializedCallback(payload)
        } catch (throwable: Throwable) {
            RemoteLogger.logRemote("TRJSInterface.onAppInitialized", "Publisher implementation failed: ", throwable = throwable)
        }
    }
}
