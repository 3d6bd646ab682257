package com.minolin.tapsdk.internal

/**
 * Which content is on screen, so errors can be told apart by where they arose.
 */
enum class ErrorMode {
    NONE,
    SURVEY_WALL,
    INTERSTITIAL
}
