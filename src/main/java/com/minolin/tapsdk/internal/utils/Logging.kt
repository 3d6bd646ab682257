/*
 * Thin helpers: remote logging forwarded to RemoteLogger, and local debug output under the [TR]
 * TRLog tag that checks LogSettings on every call.
 */
package com.minolin.tapsdk.internal.utils

import android.util.Log
import com.minolin.tapsdk.internal.state.LogLevel

/** Posts a remote log event, see [RemoteLogger.logRemote]. */
internal fun logRemote(tag: String, message: String, throwable: Throwable? = null) =
    RemoteLogger.logRemote(tag, message, throwable)

/** Logs this string locally, only at DEBUG level. */
internal fun String.log() {
    if (LogSettings.logLevel == LogLevel.DEBUG) Log.d("[TR] TRLog", this)
}
