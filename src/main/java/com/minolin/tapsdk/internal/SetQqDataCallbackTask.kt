/*
 * Installs the QQ data callback on the web-view bridge, or clears it with null, and passes it to
 * Orchestrator. Without a web-view manager nothing happens.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.internal.webview.Orchestrator

internal class SetQqDataCallbackTask(
    private val qqDataCallback: TRQQDataCallback?,
) {
    fun run() {
        val manager = SdkController.webViewManager
        manager?.jsBridge?.qqDataCallback = qqDataCallback
        manager?.let { Orchestrator.setQqDataCallbackAvailable(qqDataCallback) }
    }
}
