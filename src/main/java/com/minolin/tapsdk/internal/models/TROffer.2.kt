package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRSurvey

/**
 * Defaults are null, matching what the serializer yields for omitted keys.
 */
data class TROffer(
    val offerEvent: TROfferEvent? = null,
    val surveys: List<TRSurvey>? = null
)
