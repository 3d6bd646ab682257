/*
 * Names the placement whose surveys were refreshed; an absent placement_tag decodes as null.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRSurveyRefreshPayload(
    @SerialName("placement_tag") val placementTag: String? = null
)
