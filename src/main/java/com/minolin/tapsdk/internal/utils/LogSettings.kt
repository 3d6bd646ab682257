/*
 * Process-wide and starts at ERROR, so DEBUG output stays silent until the level is raised.
 */
package com.minolin.tapsdk.internal.utils

import com.minolin.tapsdk.internal.state.LogLevel

/**
 * Local log level of the SDK; the page sets it with the init payload's log_level.
 */
internal object LogSettings {
    var logLevel: LogLevel = LogLevel.ERROR
}
