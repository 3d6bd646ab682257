/*
 * Serializable pairing of an id with an arbitrary JSON object.
 */
package com.bramebex

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AttributionPayload(
    val afId: String,
    val data: JsonObject,
)
