/*
 * Carries a placement tag with an optional error, offer and details. Equality and hashing use only
 * the tag, so two placements with the same tag match even when their other fields differ.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacementDetails
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable(with = TRPlacementSerializer::class)
data class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null,
    val placementDetails: TRPlacementDetails? = null
) {
    /**
     * Every placement built this way has the tag "error-placement", so any two of them compare
     * equal.
     */
    constructor(error: TRError) : this(tag = "error-placement", error = error)

    override fun equals(other: Any?): Boolean =
        other is TRPlacement && other.tag == tag

    /**
     * A null tag hashes to 0, which agrees with equals treating two null tags as equal.
     */
    override fun hashCode() = tag?.hashCode() ?: 0
}
