/*
 * Builds, when invoked, the error message for a queued action that failed, ending with the
 * exception's localized message.
 */
package com.selnodex.ui.internal.script

internal class DrainQueueErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: Error executing queued action: ${e.localizedMessage}"
}
