/*
 * Groups a required cancel_all flag with optional notification items, read from the JSON key
 * notifications, and optional options.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TRNotification(
    @SerialName("cancel_all") val cancelAll: Boolean,
    @SerialName("notifications") val notificationItems: List<TRNotificationItem>? = null,
    val options: TRNotificationOptions? = null
)
