/*
 * Serializable item holding an optional title and an optional modal keyed abandon_modal in the
 * data.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbandonNavItem(
    val title: String? = null,

    @SerialName("abandon_modal")
    val abandonModal: AbandonModal? = null
)
