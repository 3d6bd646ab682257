package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

/**
 * It has no properties, so it encodes as an empty JSON object.
 */
@Suppress("unused")
@Serializable
internal class TRNotificationOptions
