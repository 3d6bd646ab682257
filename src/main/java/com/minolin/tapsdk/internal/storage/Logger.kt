/*
 * Prefixes the tag with [TR] and checks LogSettings on every call, so a change of level takes
 * effect at once.
 */
package com.minolin.tapsdk.internal.storage

import android.util.Log
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.LogSettings

/** Local debug log of the storage classes, written only at DEBUG level. */
internal object Logger {
    fun d(tag: String, message: String) {
        if (LogSettings.logLevel == LogLevel.DEBUG) Log.d("[TR] $tag", message)
    }
}
