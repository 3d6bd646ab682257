/*
 * Supplies a text view manager whose created views are DecorationSafeTextView instances, with all
 * other behaviour inherited from ReactTextViewManager.
 */
package com.renbenix.native_modules.textdecoration

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.text.ReactTextView
import com.facebook.react.views.text.ReactTextViewManager

class DecorationSafeTextViewManager : ReactTextViewManager() {
    override fun createViewInstance(context: ThemedReactContext): ReactTextView {
        return DecorationSafeTextView(context)
    }
}
