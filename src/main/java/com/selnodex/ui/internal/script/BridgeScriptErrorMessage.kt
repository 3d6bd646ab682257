/*
 * Builds a bridge-script load error message only when invoked; a null localizedMessage prints as
 * "null".
 */
package com.selnodex.ui.internal.script

internal class BridgeScriptErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error loading bridge script: ${e.localizedMessage}"
}
