package com.selnodex.ui.internal.script

/**
 * Builds a script load error message only when invoked, ending with the exception's localized
 * message.
 */
internal class LoadScriptErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error loading script: ${e.localizedMessage}"
}
