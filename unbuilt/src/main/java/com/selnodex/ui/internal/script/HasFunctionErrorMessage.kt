/*
 * Builds, when invoked, a hasFunction error message: each path component goes through
 * hasFunctionPathComponentName, the parts are joined with dots inside quotes, and an empty path
 * gives ''.
 */
package com.selnodex.ui.internal.script

internal class HasFunctionErrorMessage(
    private val path: List<PathComponent>,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String =
        "UI v4.0.1 error: Error checking hasFunction for '${
            path.joinToString(".", transform = PathComponent::hasFunctionPathComponentName)
        }': ${e.localizedMessage}"
}
