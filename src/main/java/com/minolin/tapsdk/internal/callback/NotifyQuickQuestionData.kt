/*
 * Passes a quick question's JSON payload, which may itself be null, to the publisher's quick
 * question callback on the bridge. It runs on whatever thread invokes it, with no dispatcher
 * switch.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.internal.utils.logRemote

internal class NotifyQuickQuestionData(
    private val bridge: WebViewJsInterface,
    private val question: QuickQuestion
){
    operator fun invoke() {
        try {
            // Without a registered callback, the payload is silently dropped.
            bridge.qqDataCallback?.onQuickQuestionDataReceived(question.payload)
        } catch (t: Throwable) {
            // A failing publisher callback is logged remotely instead of being rethrown to the
            // caller.
            logRemote("TRJSInterface.onMinoLinDataReceived", "Publisher implementation failed: ", t)
        }
    }
}
