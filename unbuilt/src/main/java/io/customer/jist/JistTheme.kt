package io.customer.jist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

/**
 * Static local: a new map recomposes all content under the provider. Without a JistTheme, lookups
 * see an empty map.
 */
val LocalJistFonts = staticCompositionLocalOf<Map<String, FontFamily>> { emptyMap() }

/**
 * Provides custom font families for Jist rendering.
 * Map font names to FontFamily objects.
 */
@Composable
fun JistTheme(
    fonts: Map<String, FontFamily> = emptyMap(),
    content: @Composable () -> Unit
) {
    val fontMap = remember(fonts) { fonts }
    CompositionLocalProvider(LocalJistFonts provides fontMap) {
        content()
    }
}
