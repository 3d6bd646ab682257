package com.minolin.tapsdk.internal.webview

/**
 * Represents a JavaScript message pending evaluation.
 *
 * @property message the JS script to evaluate in the orchestrator WebView.
 * @property callback optional callback receiving the evaluation result.
 */
data class PendingTransaction(
    val message: String,
    val callback: ((String?) -> Unit)?
)
