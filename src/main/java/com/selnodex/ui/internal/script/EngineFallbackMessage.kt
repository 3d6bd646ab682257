/*
 * Builds, when invoked, a notice that the Androidx engine could not start and WebView is used
 * instead.
 */
package com.selnodex.ui.internal.script

internal class EngineFallbackMessage(private val e: Throwable) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: JSEngineAndroidx unavailable, falling back to JSEngineWebView: ${e.localizedMessage}"
}
