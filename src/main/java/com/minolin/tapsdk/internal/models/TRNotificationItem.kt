/*
 * Notification item whose encoding and decoding go through TRNotificationItemSerializer. imageUrl
 * is a var, so it can be reassigned after decoding, and allowInApp has no default.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@Serializable(with = TRNotificationItemSerializer::class)
@InternalSerializationApi
data class TRNotificationItem(
    val identifier: String,
    val title: String,
    val body: String,
    val command: String,
    val scheduledDate: String,
    val placementTag: String? = null,
    var imageUrl: String? = null,
    val surveyId: String? = null,
    val allowInApp: Boolean
)
