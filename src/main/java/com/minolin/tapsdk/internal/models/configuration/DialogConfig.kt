package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How the page asks for content to be shown (presentContentWithConfiguration): the web view's frame
 * and layer, the view behind it, the navigation bar with its abandon dialog, and an optional dialog
 * slide.
 */
@Serializable
data class DialogConfig(
    @SerialName("web_view") val webView: TRConfigurationWebView? = null,
    @SerialName("view") val viewConfig: TRConfigurationView? = null,
    @SerialName("navigation_bar") val navigationBar: TRConfigurationNavigationBar? = null,
    val dialog: TRConfigurationSlide? = null
)
