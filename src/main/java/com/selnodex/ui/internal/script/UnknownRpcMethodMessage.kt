package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, a message for an unknown RPC method, echoing the method name unchanged.
 */
internal class UnknownRpcMethodMessage(private val method: String) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: Unknown RPC method: $method"
}
