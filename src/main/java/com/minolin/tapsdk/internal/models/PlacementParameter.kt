/*
 * Holds one key and value pair that PlacementCustomParameters stores and exports.
 */
package com.minolin.tapsdk.internal.models

data class PlacementParameter(val key: String, val value: String)
