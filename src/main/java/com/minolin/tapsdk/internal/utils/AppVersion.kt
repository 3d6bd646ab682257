/*
 * Holds an app version as a display name plus a numeric value.
 */
package com.minolin.tapsdk.internal.utils

internal data class AppVersion(
    val versionName: String,
    val versionNumber: Long
)
