package com.minolin.tapsdk

/**
 * Optional settings for initialize. User attributes given here are sent to the page once it asks
 * for them (onReadyToInitialize), and make the page wait for them (manual_init=1).
 */
data class TapInitOptions(
    val userAttributes: HashMap<String, Any>? = null,
    val clearPreviousAttributes: Boolean? = false
)
