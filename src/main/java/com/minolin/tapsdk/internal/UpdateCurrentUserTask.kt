/*
 * Passes user JSON, quoted as a JS literal, to the updateCurrentUser script. Without a manager
 * nothing runs.
 */
package com.minolin.tapsdk.internal

import org.json.JSONObject

internal class UpdateCurrentUserTask(
    private val userJson: String,
) {
    fun run() {
        SdkController.webViewManager?.evaluateScript("updateCurrentUser(${JSONObject.quote(userJson)})")
    }
}
