package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, the message for a JS-side sendSDKEvent error; a null errorMessage prints
 * as "null".
 */
internal class SendEventJsErrorMessage(private val errorMessage: String?) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: JS error during sendSDKEvent: $errorMessage"
}
