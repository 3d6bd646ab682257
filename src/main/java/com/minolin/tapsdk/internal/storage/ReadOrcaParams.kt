/*
 * Reads the token and user identifier that saveOrcaParams stored, and hands them to the callback
 * on the main thread. The preference reads run on the caller's dispatcher.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import com.minolin.tapsdk.internal.utils.RemoteLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The callback receives token and user identifier in that order, although the preferences are read
 * user first.
 */
internal suspend fun readOrcaParams(context: Context, function: (String, String) -> Unit) {
    try {
        val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
        // Missing keys come back as empty strings rather than null.
        val userId = prefs.getString("user_identifier", "").toString()
        val token = prefs.getString("api_token", "").toString()
        // The callback runs on the main thread. Failures, including ones thrown by the callback,
        // are logged and not rethrown.
        withContext(Dispatchers.Main) {
            invokeWithOrcaParams(function, token, userId)
        }
    } catch (t: Throwable) {
        // The message failed-113 identifies this site in the remote log.
        RemoteLogger.logRemote(tag = "ParameterStorage", message = "failed-113", throwable = t)
    }
}
