/*
 * Builds, when invoked, a fatal engine-start message saying scripting is disabled, followed by the
 * throwable's localized message.
 */
package com.selnodex.ui.internal.script

internal class EngineInitFailedMessage(private val e: Throwable) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: JS engine initialization failed; scripting disabled: ${e.localizedMessage}"
}
