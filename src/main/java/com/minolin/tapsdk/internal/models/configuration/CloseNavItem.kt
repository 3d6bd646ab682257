/*
 * Holds an optional title, decoded by CloseNavItemSerializer instead of the generated serializer.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable(with = CloseNavItemSerializer::class)
data class CloseNavItem(val title: String? = null)
