/*
 * Sends user attributes to the web layer, or reports SDK_NOT_READY when SdkController has no
 * stored tag. With the tag stored, the error callback is attached to the web-view manager and the
 * sendUserAttributes script runs. Otherwise the error callback is called on the main dispatcher,
 * and anything it throws goes to RemoteLogger.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class SendUserAttributesTask(
    private val errorCallback: TRErrorCallback,
    private val attributesJson: String,
    private val clearPreviousAttributes: Boolean?,
) {
    fun run() {
        when {
            // If tagStored is true but webViewManager is null, nothing runs and no callback fires.
            SdkController.tagStored -> {
                SdkController.webViewManager?.let {
                    // This is set before the script runs and replaces any callback left on the
                    // manager by an earlier call.
                    it.sendAttributesErrorCallback = errorCallback
                    // quote turns attributesJson into an escaped JS string literal;
                    // clearPreviousAttributes prints as true, false or null.
                    it.evaluateScript("sendUserAttributes(${JSONObject.quote(attributesJson)}, $clearPreviousAttributes)")
                }
            }

            else -> CoroutineScope(Dispatchers.Main).launch {
                try {
                    // The SDK_NOT_READY code and its description are turned into the TRError given
                    // to the caller's callback.
                    val error = TapErrorCodes.SDK_NOT_READY
                    errorCallback.onMinoLinDidError(
                        TRError(
                            code = error.code,
                            message = error.description
                        )
                    )
                } catch (ex: Throwable) {
                    RemoteLogger.logRemote(
                        "MinoLin.sendUserAttributes",
                        "exception occurred. internal state: ${SdkController.stateHolder.state}",
                        ex
                    )
                }
            }
        }
    }
}
