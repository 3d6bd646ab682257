package com.selnodex.ui.internal.script

/**
 * Builds, when invoked, a log line that puts a #js# marker before the received text.
 */
internal class RpcReceivedMessage(private val message: String) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: #js# $message"
}
