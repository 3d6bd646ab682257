/*
 * Carries the result of a boost grant request, decoded from JSON.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any subset of keys decodes.
 */
@InternalSerializationApi
@Serializable
data class TRGrantBoostResponse(
    @SerialName("boost_tag")
    val boostTag: String? = null,
    val success: Boolean? = null,
    val error: TRError? = null
)
