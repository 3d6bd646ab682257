package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, the message for a failure to send an SDK event, ending with the
 * exception's localized message.
 */
internal class SendEventErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error sending SDK event: ${e.localizedMessage}"
}
