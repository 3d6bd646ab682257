/*
 * Tells the interface's event listener that content was dismissed, passing the placement tag or an
 * empty string when the tag is null; with no listener nothing happens, and any throwable is logged
 * remotely.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.utils.RemoteLogger

internal class NotifyContentDismissed(private val jsInterface: WebViewJsInterface, private val placement: TRPlacement) {
        operator fun invoke(){
            try {
                jsInterface.eventListener?.onMinoLinContentDismissed(placement.tag ?: "")
            } catch (e: Throwable) {
                RemoteLogger.logRemote("TRJSInterface.onMinoLinContentDismissedForPlacement", "callback failed: ", throwable = e)
            }
        }
    }
