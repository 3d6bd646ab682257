/*
 * Shows content for a placement once the SDK can serve it. If the SDK is still initializing, run
 * suspends until initialization ends. If the state is not initialized by then, it reports
 * SDK_NOT_READY and writes a rate-limited log. Otherwise it moves to the main dispatcher and
 * checks the placement through SdkController. It then stores the callbacks, the activity and the
 * placement, and calls the showContentForPlacement script.
 */
package com.minolin.tapsdk.internal

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.PlacementRegistry
import com.minolin.tapsdk.internal.utils.RateLimitedLogger
import com.minolin.tapsdk.internal.utils.TaskScheduler
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ShowContentAfterInitTask(
    private val errorCallback: TRErrorCallback,
    private val placementId: String,
    private val contentCallback: TRContentCallback?,
    private val activity: Activity?,
    private val customParams: HashMap<*, *>?,
) {

    suspend fun run() {

        // Any other state skips the wait, and canShowContentForPlacement alone decides what
        // happens next.
        if (SdkController.stateHolder.state == SdkState.initializing) {
            TaskScheduler.awaitInitialized()
            val stateHolder = SdkController.stateHolder

            // The wait can end without success. The state reached is appended to the message, for
            // example " -> [initializing]".
            if (stateHolder.state != SdkState.initialized) {
                val error = TapErrorCodes.SDK_NOT_READY
                errorCallback.onMinoLinDidError(
                    TRError(
                        code = error.code,
                        message = error.errorMessage() + " -> [${stateHolder.state}]"
                    )
                )
                RateLimitedLogger.logRateLimited(
                    "showContentForPlacement",
                    "sdk took too long to initialize. sdk-state: ${stateHolder.state}. placement: $placementId."
                )

                // Returning here means no script runs and no callbacks are stored on the manager.
                return
            }
        }

        // Switch to the main dispatcher for the rest of the work!
        withContext(Dispatchers.Main) {
            // When this check fails, nothing is stored and no script runs.
            if (SdkController.canShowContentForPlacement(
                    placementId,
                    errorCallback,
                    "showContentForPlacement"
                )
            ) {
                SdkController.webViewManager?.let { manager ->
                    manager.contentCallback = contentCallback
                    manager.contentErrorCallback = errorCallback
                    // The activity is held weakly so the SDK does not keep a finished Activity
                    // alive. A null activity clears any earlier reference.
                    SdkController.activityRef = when (activity) {
                        null -> null
                        else -> WeakReference(activity)
                    }
                    SdkController.placement =
                        PlacementRegistry.getPlacement(placementId)
                    // customParams are turned into a JSON object string and then quoted again as a
                    // JS string literal, so {a=1} becomes "{\"a\":1}". A null map passes an empty
                    // quoted string.
                    manager.evaluateScript(
                        "showContentForPlacement(${JSONObject.quote(placementId)}, ${
                            JSONObject.quote(
                                customParams?.let {
                                    JSONObject(it).toString()
                                } ?: ""
                            )
                        })"
                    )
                }
            }
        }
    }
}
