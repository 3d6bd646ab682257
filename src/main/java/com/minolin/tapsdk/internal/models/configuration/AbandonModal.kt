/*
 * A serializable set of texts for a modal. The snake_case keys map to camelCase properties. Every
 * field defaults to null, so any key may be absent.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbandonModal(
    val title: String? = null,
    val message: String? = null,
    @SerialName("action_title")
    val actionTitle: String? = null,
    @SerialName("dismiss_title")
    val dismissTitle: String? = null,
    @SerialName("action_destructive")
    val actionDestructive: Int? = null
)
