/*
 * Registers RNFocusableView with React Native, creates its instances, maps its direct event names
 * to the JS props onRNFocus, onRNBlur, onRNActivate and onRNArrowKey, and forwards props and the
 * focus and blur commands to the view. The prop setters only change fields and focusability; the
 * focus events themselves come from the view.
 */
package com.renbenix.native_modules.focusable

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class RNFocusableViewManager : ViewGroupManager<RNFocusableView>() {

    companion object {
        private const val REACT_CLASS = "RNFocusableView"
        private const val COMMAND_FOCUS = "focus"
        private const val COMMAND_BLUR = "blur"
    }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): RNFocusableView =
        RNFocusableView(reactContext)

    /**
     * Each native event name that the view dispatches is bound here to the JS callback prop that
     * receives it.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        mutableMapOf(
            RNFocusableView.EVENT_FOCUS to mapOf("registrationName" to "onRNFocus"),
            RNFocusableView.EVENT_BLUR to mapOf("registrationName" to "onRNBlur"),
            RNFocusableView.EVENT_ACTIVATE to mapOf("registrationName" to "onRNActivate"),
            RNFocusableView.EVENT_ARROW_KEY to mapOf("registrationName" to "onRNArrowKey")
        )

    @ReactProp(name = "focusEnabled", defaultBoolean = true)
    fun setFocusEnabled(view: RNFocusableView, enabled: Boolean) {
        // Focus is cleared before focusability is turned off, so a disabled view does not stay
        // focused.
        if (!enabled && view.isFocused) {
            view.clearFocus()
        }
        view.isFocusable = enabled
    }

    @ReactProp(name = "autoFocus")
    fun setAutoFocus(view: RNFocusableView, autoFocus: Boolean) {
        view.autoFocusOnAttach = autoFocus
    }

    @ReactProp(name = "emitHorizontalArrowKeys")
    fun setEmitHorizontalArrowKeys(view: RNFocusableView, emit: Boolean) {
        view.emitHorizontalArrowKeys = emit
    }

    override fun receiveCommand(root: RNFocusableView, commandId: String?, args: ReadableArray?) {
        when (commandId) {
            COMMAND_FOCUS -> {
                // focus(true) uses requestFocusFromTouch, which can focus the view in touch mode,
                // where it is not focusable; focus() with no argument or with false uses plain
                // requestFocus.
                if (args != null && args.size() > 0 && args.getBoolean(0)) {
                    root.requestFocusFromTouch()
                } else {
                    root.requestFocus()
                }
            }
            COMMAND_BLUR -> root.clearFocus()
            else -> super.receiveCommand(root, commandId, args)
        }
    }
}
