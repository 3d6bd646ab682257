/*
 * Builds, when invoked, a notice that an SDK event was ignored, echoing its raw JSON unchanged.
 */
package com.selnodex.ui.internal.script

internal class EventIgnoredMessage(private val eventJson: String) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: handleSDKEvent not defined, ignoring event: $eventJson"
}
