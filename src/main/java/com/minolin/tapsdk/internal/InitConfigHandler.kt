package com.minolin.tapsdk.internal

/**
 * Passes the initial configuration string unchanged to SdkController.handleConfigurationMode.
 */
internal object InitConfigHandler : (String) -> Unit {
    override fun invoke(configuration: String) {
        SdkController.handleConfigurationMode(configuration)
    }
}
