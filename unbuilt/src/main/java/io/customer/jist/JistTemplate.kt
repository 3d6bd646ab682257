/*
 * Holds a serializable template: a version string plus a root node encoded through
 * JistNodeSerializer.
 */
package io.customer.jist

import kotlinx.serialization.Serializable

@Serializable
data class JistTemplate(
    val version: String,
    @Serializable(with = JistNodeSerializer::class)
    val root: JistNode
)
