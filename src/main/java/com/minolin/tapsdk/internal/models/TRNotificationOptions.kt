package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

/**
 * The page's notification permission prompt settings.
 */
@Serializable(with = TRNotificationOptionsSerializer::class)
internal data class TRNotificationOptions(
    val canPrompt: Boolean,
    val repromptIntervalSeconds: Long
)
