package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, a timer-callback error message that puts the timer id in single quotes,
 * then the exception's message.
 */
internal class InvokeTimerCallbackErrorMessage(
    private val timerId: String,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error invoking timer callback for '$timerId': ${e.localizedMessage}"
}
