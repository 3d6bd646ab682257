package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A data message of type "quick_questions"; the payload goes to the host's TRQQDataCallback.
 */
@Serializable
data class QuickQuestion(
    val type: String? = null,
    val payload: JsonObject? = null
)
