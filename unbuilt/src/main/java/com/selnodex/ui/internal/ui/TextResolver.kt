/*
 * Resolves a StringId plus optional text attributes into a StringWrapper by delegating to
 * FlowViewModel.resolveTextWith inside a replaceable composer group. The three State holders carry
 * the current text, product and asset maps. Their values are read fresh on every invoke, so each
 * call sees whatever maps they hold at that moment, and any of them may be null.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.selnodex.models.SelnodexPaywallProduct
import com.selnodex.ui.SelnodexUI
import com.selnodex.ui.internal.text.StringId
import com.selnodex.ui.internal.text.StringWrapper
import com.selnodex.ui.internal.ui.element.BaseTextElement

private class TextResolver(
    val viewModel: FlowViewModel,
    val derivedTexts: State<Map<String, SelnodexUI.FlowConfiguration.TextItem>?>,
    val derivedProducts: State<Map<String, SelnodexPaywallProduct>?>,
    val derivedAssets: State<Map<String, SelnodexUI.FlowConfiguration.Asset>?>
): Function4<StringId, BaseTextElement.Attributes?, Composer, Int, StringWrapper?> {
    override fun invoke(
        stringId: StringId,
        attributes: BaseTextElement.Attributes?,
        composer: Composer,
        changed: Int
    ): StringWrapper? {
        // The same key must open and close the group; the trace event is emitted only while
        // tracing is active.
        composer.startReplaceableGroup(-1018203053)
        if (isTraceInProgress()) {
            traceEventStart(
                -1018203053,
                changed,
                -1,
                "com.selnodex.ui.internal.ui.SelnodexFlowInternal.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SelnodexFlowInternal.kt:191)"
            )
        }
        // The changed flags are masked with 14, which keeps only bits 1 to 3, and then OR'd with
        // 299584. For example, changed = 6 gives 6 and 14 = 6, then 6 or 299584 = 299590.
        val text = viewModel.resolveTextWith(
            stringId,
            attributes,
            derivedTexts.value,
            derivedProducts.value,
            derivedAssets.value,
            composer,
            changed and 14 or 299584
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return text
    }
}
