package com.selnodex.ui.internal.script

/**
 * Builds a JS engine reset error message only when invoked, ending with the exception's localized
 * message.
 */
internal class ResetErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error resetting JS engine: ${e.localizedMessage}"
}
