package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.Serializable

/**
 * What the survey wall page sends to onHandleOfferNavigation.
 */
@Serializable(with = OfferNavigationPayloadSerializer::class)
data class TROfferNavigationPayload(val offerUrl: String? = null)
