package com.minolin.tapsdk.internal.storage

import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.models.TRError

import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.Json

/**
 * In memory registry holder
 * of placements. Keeps a copy
 * of the placements mapped to their tags.
 */
internal object PlacementRegistry {
    val placements: ConcurrentHashMap<String, TRPlacement> =
        ConcurrentHashMap<String, TRPlacement>()
    val placementJson = Json { ignoreUnknownKeys = true }

    /**
     * An unknown tag yields a placement carrying error 2000 rather than null, so callers must
     * check the error.
     */
    fun getPlacement(tag: String): TRPlacement {
        val placement = placements[tag]

        return placement ?: TRPlacement(TRError(2000, "Invalid placement tag: $tag"))
    }
}
