package com.minolin.tapsdk.internal.models

/**
 * Parameter order must match the positional constructor call in
 * TROfferEventSerializer.deserialize.
 */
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
