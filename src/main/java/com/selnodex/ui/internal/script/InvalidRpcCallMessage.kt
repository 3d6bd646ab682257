/*
 * Builds, when invoked, an invalid RPC call message that quotes the raw JSON string before the
 * exception's localized message.
 */
package com.selnodex.ui.internal.script

internal class InvalidRpcCallMessage(
    private val jsonString: String,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: Invalid RPC call: $jsonString: ${e.localizedMessage}"
}
