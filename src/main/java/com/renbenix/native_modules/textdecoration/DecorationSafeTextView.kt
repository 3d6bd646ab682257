package com.renbenix.native_modules.textdecoration

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.View
import com.facebook.react.views.text.ReactTextView

/**
 * ReactTextView that makes sure a text layout exists before drawing.
 *
 * On API 35+ it also turns off using the glyph bounds for the measured width.
 */
class DecorationSafeTextView(
    context: Context,
) : ReactTextView(context) {

    /**
     * The setter exists only from API 35, so older devices must skip it.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            useBoundsForWidth = false
        }
    }

    /**
     * If the TextView has a valid size yet no layout, we force an exact
     * measure pass so super.onDraw() has a valid layout.
     */
    override fun onDraw(canvas: Canvas) {
        // A zero width or height would measure to nothing, so the exact pass only runs once the
        // view has a real laid-out size.
        if (layout == null && width > 0 && height > 0) {
            measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
            )
        }
        super.onDraw(canvas)
    }
}
