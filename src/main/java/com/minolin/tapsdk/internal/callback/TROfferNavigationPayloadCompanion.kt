package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.KSerializer

object TROfferNavigationPayloadCompanion {

    /**
     * Returns the shared OfferNavigationPayloadSerializer on every call.
     */
    fun serializer(): KSerializer<TROfferNavigationPayload> {
        return OfferNavigationPayloadSerializer
    }
}
