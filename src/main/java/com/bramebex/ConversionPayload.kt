/*
 * Serializable pairing of an id with a flat string-to-string map.
 */
package com.bramebex

import kotlinx.serialization.Serializable

@Serializable
data class ConversionPayload(
    val afId: String,
    val data: Map<String, String>,
)
