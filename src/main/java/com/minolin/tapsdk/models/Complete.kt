/*
 * Holds a completion's identifier and time as plain strings; JSON decoding fails if either
 * snake_case key is missing.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Complete(
    @SerialName("complete_identifier")
    val completeIdentifier: String,
    @SerialName("completed_at")
    val completedAt: String
)
