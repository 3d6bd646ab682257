package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, an alert-callback error message that puts the callback id in single
 * quotes, then the exception's message.
 */
internal class InvokeAlertCallbackErrorMessage(
    private val callbackId: String,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error invoking alert callback for '$callbackId': ${e.localizedMessage}"
}
