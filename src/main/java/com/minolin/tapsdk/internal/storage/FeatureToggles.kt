/*
 * Keeps a process-wide set of named on/off feature toggles, seeded with three defaults.
 * updateToggle overrides an entry by name or adds a new one, and isToggleEnabled reads them.
 */
package com.minolin.tapsdk.internal.storage

import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle

import kotlinx.serialization.json.Json

/**
 * Remotely populated feature toggles for
 * the sdk.
 */
internal class FeatureToggles {
    companion object {
        /**
         * Names stay unique because updateToggle only adds a toggle when no entry has that name,
         * so each lookup finds at most one match.
         */
        private val toggles: MutableSet<TRSdkFeatureToggle> = mutableSetOf(
            TRSdkFeatureToggle("retry_last_callback_on_restart", true),
            TRSdkFeatureToggle("portrait_lock", false),
            TRSdkFeatureToggle("active_survey_notification", false),
        )
        val toggleJson = Json { ignoreUnknownKeys = true }

        fun updateToggle(toggle: TRSdkFeatureToggle) {
            Logger.d("SdkFeatureToggles", "Updating toggle: $toggle")
            val matchedToggle = toggles.firstOrNull { it.name == toggle.name }
            matchedToggle?.isEnabled = toggle.isEnabled
            if (matchedToggle != null) {
                return
            }
            toggles.add(toggle)
        }

        fun isToggleEnabled(name: String): Boolean {
            // A name that was never seeded or added reads as false.
            return toggles.firstOrNull { it.name == name }?.isEnabled ?: false
        }
    }
}
