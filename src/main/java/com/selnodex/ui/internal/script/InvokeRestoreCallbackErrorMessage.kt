package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, a restore-callback error message that puts the callback id in single
 * quotes, then the exception's message.
 */
internal class InvokeRestoreCallbackErrorMessage(
    private val callbackId: String,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error invoking restore callback for '$callbackId': ${e.localizedMessage}"
}
