/*
 * Builds, when invoked, an action error message: each funcPath component goes through
 * executeActionPathComponentName, the parts are joined with dots inside quotes, and an empty path
 * gives ''.
 */
package com.selnodex.ui.internal.script

internal class ExecuteActionErrorMessage(
    private val funcPath: List<PathComponent>,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error executing action '${
            funcPath.joinToString(".", transform = PathComponent::executeActionPathComponentName)
        }': ${e.localizedMessage}"
}
