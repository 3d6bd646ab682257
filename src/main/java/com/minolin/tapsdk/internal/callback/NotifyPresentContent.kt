/*
 * Hands the page's content configuration string, as received, to the bridge's presentation
 * callback and catches whatever that callback throws.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyPresentContent(
    private val bridge: WebViewJsInterface,
    private val contentConfiguration: String
){
    operator fun invoke() {
        try {
            // presentationCallback is invoked without a null check. Any exception is logged, not
            // rethrown.
            bridge.presentationCallback.invoke(contentConfiguration)
        } catch (t: Throwable) {
            logRemote("TRJSInterface.presentContentWithConfiguration", "callback failed: ", t)
        }
    }
}
