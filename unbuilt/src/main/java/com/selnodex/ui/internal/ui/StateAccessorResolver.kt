/*
 * Adapts FlowViewModel.resolveState into a function of a Composer and change flags, so composable
 * code can obtain the view model's state accessor. Each invoke opens a replaceable group, wraps
 * the lookup in a trace event while tracing is on, and returns the accessor, which may be null.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.selnodex.ui.internal.script.StateAccessor

private class StateAccessorResolver(
    val viewModel: FlowViewModel,
): Function2<Composer, Int, StateAccessor?> {
    override fun invoke(composer: Composer, changed: Int): StateAccessor? {
        composer.startReplaceableGroup(1358222400)
        if (isTraceInProgress()) {
            traceEventStart(
                1358222400,
                changed,
                -1,
                "com.selnodex.ui.internal.ui.SelnodexFlowInternal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SelnodexFlowInternal.kt:194)"
            )
        }
        // changed feeds only the trace event; resolveState always receives 8.
        val stateAccessor = viewModel.resolveState(composer, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        // Closing the group before returning keeps the composer's group stack balanced for the
        // caller, since invoke has no early exit.
        composer.endReplaceableGroup()
        return stateAccessor
    }
}
