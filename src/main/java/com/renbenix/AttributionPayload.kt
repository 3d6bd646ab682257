/*
 * Serializable pairing of an afId with attribution data kept as a raw JSON object.
 */
package com.renbenix

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AttributionPayload(
    val afId: String,
    val data: JsonObject
)
