/*
 * The suppression allows the lowercase entry names; the holder starts at not_started_yet, and
 * @Volatile makes each write visible to other threads.
 */
package com.minolin.tapsdk.internal.state

@Suppress("EnumEntryName")
enum class SdkState {
    not_started_yet,
    initializing,
    initialized,
    initialization_failed
}

/**
 * One state shared by SdkController and the Orchestrator.
 */
class SdkStateHolder(@Volatile var state: SdkState = SdkState.not_started_yet)
