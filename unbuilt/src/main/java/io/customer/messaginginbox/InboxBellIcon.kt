/*
 * Renders bell artwork on a Compose canvas by moving the art's bounding-box corner to the origin,
 * scaling it uniformly to fit, then centering the result.
 */
package io.customer.messaginginbox

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Draws the bell art's paths in a single color, scaled to fit and centered in the canvas.
 */
@Composable
internal fun InboxBellIcon(
    art: InboxBellSvg.BellArt,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        // Taking the smaller axis ratio keeps the aspect ratio; for example, a 48x24 canvas with
        // 24x24 art gives scale 1, dx 12 and dy 0.
        val scale = minOf(size.width / art.width, size.height / art.height)
        val dx = (size.width - art.width * scale) / 2f
        val dy = (size.height - art.height * scale) / 2f
        translate(left = dx, top = dy) {
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero) {
                translate(left = -art.minX, top = -art.minY) {
                    for (path in art.paths) {
                        drawPath(path = path, color = color)
                    }
                }
            }
        }
    }
}
