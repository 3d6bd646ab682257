/*
 * Records the API token and user identifier twice: in ParameterStore's header and parameter maps
 * for the running process, and in the tr_orca_params preferences so readOrcaParams can restore
 * them later.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import com.minolin.tapsdk.internal.utils.RemoteLogger

internal suspend fun saveOrcaParams(
    userIdentifier: String?,
    apiToken: String,
    context: Context
) {
    try {
        // A null user identifier is stored as an empty string in the headers, params and
        // preferences alike.
        ParameterStore.nativeHeaders["X-User-Identifier"] = userIdentifier ?: ""
        ParameterStore.params["user_identifier"] = userIdentifier ?: ""
        ParameterStore.nativeHeaders["X-Api-Token"] = apiToken
        ParameterStore.params["api_token"] = apiToken
    } catch (t: Throwable) {
        RemoteLogger.logRemote(tag = "ParameterStorage", message = "failed-109", throwable = t)
    }
    // Uses the same file and keys that readOrcaParams reads, and runs even if the
    // in-memory update failed.
    try {
        context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE).edit()
            .putString("api_token", apiToken)
            .putString("user_identifier", userIdentifier ?: "")
            .apply()
    } catch (t: Throwable) {
        RemoteLogger.logRemote(tag = "ParameterStorage", message = "failed-110", throwable = t)
    }
}
