/*
 * Serializable init payload whose fields all default to null, so missing JSON keys decode without
 * error, and whose snake_case keys map onto camelCase properties.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRInitPayload(
    val status: Int? = null,
    @SerialName("user_identifier") val userIdentifier: String? = null,
    @SerialName("server_to_server") val serverToServer: Boolean? = null,
    @SerialName("log_level") val logLevel: Int? = null,
    @SerialName("hard_reset_date") val hardResetDate: Long? = null
)
