/*
 * Offer event whose fields all default to null and are serialized through TROfferEventSerializer,
 * which carries the dialog configuration per orientation.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

@Serializable(with = TROfferEventSerializer::class)
data class TROfferEvent(
    val id: Int? = null,
    val eventType: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val tag: String? = null,
    val identifier: String? = null,
    val placementType: String? = null,
    val offerEventConfiguration: OfferEventConfiguration? = null
)
