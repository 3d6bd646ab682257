/*
 * Builds, when invoked, the message for a failure to inject SDK globals, ending with the
 * exception's localized message.
 */
package com.selnodex.ui.internal.script

internal class InjectGlobalsErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error injecting SDK globals: ${e.localizedMessage}"
}
