/*
 * Holds optional slide settings decoded with kotlinx.serialization; any key left out of the input
 * stays null.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake-case JSON keys map onto the camel-case properties through SerialName.
 */
@Serializable
data class TRConfigurationSlide(
    @SerialName("offset_y") val offsetY: Double? = null,
    @SerialName("time_interval") val timeInterval: Double? = null,
    val direction: Int? = null,
)
