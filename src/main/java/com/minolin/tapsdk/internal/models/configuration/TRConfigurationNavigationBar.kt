package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * code 0 means the content opens full screen with this bar.
 */
@Serializable
data class TRConfigurationNavigationBar(
    val code: Int? = null,
    val title: String? = null,
    @SerialName("background_color") val backgroundColor: String? = null,
    @SerialName("abandon_nav_item") val abandonNavItem: AbandonNavItem? = null,
)
