/*
 * Registers RNFocusBlockView with React Native under the name RNFocusBlockView, creates its
 * instances and forwards the JS blocked prop to the view's setBlocked, which does the counting and
 * focus clearing.
 */
package com.renbenix.native_modules.focusable

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class RNFocusBlockViewManager : ViewGroupManager<RNFocusBlockView>() {

  companion object {
    private const val REACT_CLASS = "RNFocusBlockView"
  }

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext): RNFocusBlockView =
    RNFocusBlockView(reactContext)

  @ReactProp(name = "blocked")
  fun setBlocked(view: RNFocusBlockView, blocked: Boolean) {
    view.setBlocked(blocked)
  }
}
