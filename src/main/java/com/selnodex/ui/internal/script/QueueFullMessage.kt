package com.selnodex.ui.internal.script

/**
 * Singleton message with no state, used when the action queue is full and an action is dropped.
 */
internal object QueueFullMessage : () -> String {
    override fun invoke(): String =
        "UI v4.0.1: Action queue full, dropping action"
}
