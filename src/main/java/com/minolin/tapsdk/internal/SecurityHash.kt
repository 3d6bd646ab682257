package com.minolin.tapsdk.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload missing any key still decodes.
 */
@Serializable
internal data class SecurityHash(
    @SerialName("placement_tag")
    val placementTag: String? = null,
    @SerialName("sec_token")
    val token: String? = null,
    @SerialName("sec_timestamp")
    val timestamp: String? = null
)
