/*
 * Holds optional dialog settings for portrait and landscape orientation, both defaulting to null.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.internal.models.configuration.DialogConfig
import kotlinx.serialization.Serializable

@Serializable
data class OfferEventConfiguration(
    val portrait: DialogConfig? = null,
    val landscape: DialogConfig? = null
)
