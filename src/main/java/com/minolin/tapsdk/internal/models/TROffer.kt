/*
 * Pairs an optional offer event with optional surveys, serialized through TROfferSerializer.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRSurvey
import kotlinx.serialization.Serializable

@Serializable(with = TROfferSerializer::class)
data class TROffer(
    val offerEvent: TROfferEvent? = null,
    val surveys: List<TRSurvey>? = null
)
