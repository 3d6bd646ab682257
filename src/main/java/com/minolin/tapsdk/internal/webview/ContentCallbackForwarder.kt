/*
 * Relays content shown and dismissed events to the orchestrator's contentCallback, read on each
 * call, so a null callback drops the event.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.callback.TRContentCallback

internal class ContentCallbackForwarder(private val orchestrator: Orchestrator) : TRContentCallback {
    override fun onMinoLinContentDismissed(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentDismissed(placementTag)
    }

    override fun onMinoLinContentShown(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentShown(placementTag)
    }
}
