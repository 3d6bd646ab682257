package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, a JS error report that names the operation; a null message prints as
 * "null".
 */
internal class JsErrorReportMessage(
    private val operation: String,
    private val message: String?,
) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: JS error during $operation: $message"
}
