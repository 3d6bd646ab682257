/*
 * Builds a script execution error message only when invoked, ending with the exception's localized
 * message.
 */
package com.selnodex.ui.internal.script

internal class ExecuteScriptErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error executing script: ${e.localizedMessage}"
}
