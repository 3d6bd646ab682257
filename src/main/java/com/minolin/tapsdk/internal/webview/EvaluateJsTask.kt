/*
 * Runs a script only after checkOrcaHealth answers, and JsEvaluationCallback then evaluates it,
 * queues it and restarts, or fails it.
 */
package com.minolin.tapsdk.internal.webview

internal class EvaluateJsTask(
    private val orchestrator: Orchestrator,
    private val script: String,
    private val restart: Boolean,
    private val callback: ((String?) -> Unit)?
) {
    fun evaluate() {
        orchestrator.checkOrcaHealth(
            JsEvaluationCallback(
                orchestrator,
                script,
                callback,
                restart
            )
        )
    }
}
