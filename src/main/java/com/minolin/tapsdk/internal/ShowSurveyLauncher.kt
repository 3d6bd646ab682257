/*
 * Shows a survey for a placement by calling a JavaScript function in the SDK's web view. While the
 * SDK is initializing it first waits for initialization, then on the main thread checks that the
 * placement may show content, attaches both callbacks to the web view manager, records the current
 * placement and evaluates the script.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.PlacementRegistry
import com.minolin.tapsdk.internal.utils.TaskScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ShowSurveyLauncher(
    private val placementId: String,
    private val errorCallback: TRErrorCallback,
    private val contentCallback: TRContentCallback?,
    private val params: HashMap<String, Any>?,
    private val surveyId: String,
) {
    suspend operator fun invoke() {
        val stateHolder = SdkController.stateHolder
        // Only the initializing state suspends here; any other state goes straight on to the
        // placement check.
        if (stateHolder.state == SdkState.initializing) {
            TaskScheduler.awaitInitialized()
        }
        withContext(Dispatchers.Main) {
            if (!SdkController.canShowContentForPlacement(
                    placementId,
                    errorCallback,
                    "showSurveyForPlacement"
                )
            ) {
                return@withContext
            }

            // With no web view manager the call ends silently, without reporting to errorCallback.
            val webViewManager = SdkController.webViewManager ?: return@withContext
            webViewManager.contentCallback = contentCallback
            webViewManager.contentErrorCallback = errorCallback

            SdkController.placement =
                PlacementRegistry.getPlacement(placementId)

            // Each argument is escaped so quotes in IDs or JSON can't end the string early; with
            // null params the third argument is empty, e.g. showSurveyForPlacement('p1', 's1',
            // '').
            val query = "showSurveyForPlacement('${jsQuoted(placementId)}', '${jsQuoted(surveyId)}', '${
                jsQuoted((if (params != null) JSONObject(params) else "").toString())
            }')"

            webViewManager.evaluateScript(query)
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun jsQuoted(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")
}
