/*
 * Each entry carries the lowercase string that is reported for it, so changing that string changes
 * the reported value.
 */
package com.minolin.tapsdk.internal

/**
 * Which content is on screen, so errors can be told apart by where they arose; the remote log
 * sends webViewType.
 */
enum class WebViewType(val webViewType: String) {
    NONE("none"),
    SURVEY_WALL("survey_wall"),
    INTERSTITIAL("interstitial")
}
