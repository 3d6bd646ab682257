package com.selnodex.ui.internal.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.selnodex.ui.internal.script.StateAccessor

private class StateAccessorLambda(
    val self: FlowViewModel,
): Function2<Composer, Int, StateAccessor?> {
    override fun invoke(c: Composer, changed: Int): StateAccessor? {
        c.startReplaceableGroup(1358222400)
        if (isTraceInProgress()) {
            traceEventStart(
                1358222400,
                changed,
                -1,
                "com.selnodex.ui.internal.ui.SelnodexFlowInternal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SelnodexFlowInternal.kt:194)"
            )
        }
        // changed feeds only the trace event; resolveState always receives 8.
        val they = self.resolveState(c, 8)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        c.endReplaceableGroup()
        return they
    }
}
