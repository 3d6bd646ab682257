/*
 * Callable that forwards each configuration string unchanged to
 * SdkController.handleConfigurationMode.
 */
package com.minolin.tapsdk.internal

internal object ConfigChangeHandler : (String) -> Unit {
    override fun invoke(configuration: String) {
        SdkController.handleConfigurationMode(configuration)
    }
}
