/*
 * Bonus bar progress decoded with kotlinx.serialization from snake_case JSON keys.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON missing any key still decodes, and only
 * bonusWindowEndAt can be reassigned after decoding.
 */
@Serializable
data class TRBonusBarProgress(
    @SerialName("is_active")
    val isActive: Boolean? = null,

    @SerialName("current_completes")
    val currentCompletes: Int? = null,

    @SerialName("bonus_window_end_at")
    var bonusWindowEndAt: String? = null,

    @SerialName("bonus_tiers")
    val bonusTiers: List<TRBonusTier>? = null,

    @SerialName("error")
val error: TRError? = null

)
