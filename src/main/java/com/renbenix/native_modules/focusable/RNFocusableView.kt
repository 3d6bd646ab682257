/*
 * A React Native view that takes key focus itself instead of passing it to its children. It
 * reports focus, blur, activation and arrow-key presses to JavaScript as events on its own tag,
 * and sends an escape signal through the device event emitter. Focus changes come from the view's
 * own listener, a window-wide listener and explicit syncs, all passing through one emitter that
 * drops duplicates. onKeyDown may scroll an enclosing ScrollView, move focus explicitly or emit
 * arrow events, correcting for display rotation on emulators, and onKeyUp turns center and enter
 * keys into activation.
 */
package com.renbenix.native_modules.focusable

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.ScrollView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.facebook.react.views.view.ReactViewGroup

// 方向鍵垂直捲動祖先 ScrollView 時，每次捲動的距離（dp）。
private const val SCROLL_REVEAL_EXTRA_DP = 140f

class RNFocusableView(context: Context) : ReactViewGroup(context) {

    companion object {
        /**
         * The top-prefixed names are dispatched as direct events and mapped to JS prop names by
         * RNFocusableViewManager; EVENT_ESCAPE_EXIT is not in that map and goes out on the device
         * event emitter instead.
         */
        const val EVENT_FOCUS = "topRnFocus"
        const val EVENT_BLUR = "topRnBlur"
        const val EVENT_ACTIVATE = "topRnActivate"
        const val EVENT_ARROW_KEY = "topRnArrowKey"
        const val EVENT_ESCAPE_EXIT = "dd:escapeExit"

        // 依 Build 資訊判斷是否執行於模擬器（僅計算一次）。
        private val runningOnEmulator: Boolean by lazy {
            Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk" == Build.PRODUCT
        }
    }

    /**
     * The last focus value sent to JS; it starts false, so a view that is never focused sends
     * nothing, and its first gain of focus sends onRNFocus.
     */
    private var lastEmittedFocus: Boolean = false
    var autoFocusOnAttach: Boolean = false
    var emitHorizontalArrowKeys: Boolean = false
    /**
     * Fires on any focus move in the window, so this view also learns it lost focus when newFocus
     * is some other view.
     */
    private val globalFocusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        emitFocusEventIfChanged(newFocus === this)
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = false
        // Blocking descendants makes this view the focus target instead of its children, and
        // turning focusability off in touch mode means taps alone don't focus it.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }
        onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 焦点拥有时请求将此 view 滚入可视区
                requestRectangleOnScreen(Rect(0, 0, width, height))
            }
            emitFocusEventIfChanged(hasFocus)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener)
        }
        // sync current focus state so JS side receives the focus event
        syncFocusState()

        if (autoFocusOnAttach) {
            // Posting defers the request until the attach pass has finished, so requestFocus runs
            // on a view already in the hierarchy.
            post { requestFocus() }
        }
    }

    override fun onDetachedFromWindow() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnGlobalFocusChangeListener(globalFocusListener)
        }
        // If JS last saw focus, a blur event is sent before the view leaves the window.
        emitFocusEventIfChanged(false)
        super.onDetachedFromWindow()
    }

    // Resync the focus state on the next frame (post) after a configuration change.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        post { syncFocusState() }
    }

    private fun syncFocusState() {
        emitFocusEventIfChanged(isFocused)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first press of Escape emits; auto-repeats skip this branch, match none of the
        // later checks and reach super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE && event.repeatCount == 0) {
            emitEscapeExitEvent()
            return true
        }
        // Activation keys are consumed on down so that only onKeyUp handles the press, by emitting
        // the activate event.
        if (isActivationKey(keyCode)) {
            return true
        }
        // 水平方向鍵改送 arrow key 事件給 JS，不走 focus search。
        if (emitHorizontalArrowKeys) {
            // On an emulator the key is rotated back first, so a right press on a rotated display
            // may turn into left, up or down; only results that are left or right become prev or
            // next events, and the others continue to the focus path.
            val adjusted = adjustedHorizontalKeyCode(keyCode)
            if (adjusted == KeyEvent.KEYCODE_DPAD_LEFT || adjusted == KeyEvent.KEYCODE_DPAD_RIGHT) {
                emitArrowKeyEvent(if (adjusted == KeyEvent.KEYCODE_DPAD_LEFT) "prev" else "next")
                return true
            }
        }
        // Emulator 才軟體化方向鍵；實機保留原 keyCode 走原生路徑。
        focusDirectionForKey(keyCode)?.let { rawDirection ->
            val direction = if (runningOnEmulator) undoEmulatorKeyRotation(rawDirection) else rawDirection
            val isVertical = direction == View.FOCUS_UP || direction == View.FOCUS_DOWN
            // 垂直方向鍵：祖先 ScrollView 仍可往該方向捲動，且下一個焦點不存在或不在其內時，
            // 先捲動內容而不移動焦點。
            if (isVertical) {
                val next = focusSearch(direction)
                verticalScrollAncestor()?.let { sv ->
                    val focusingOutsideScrollAncestor = next != null && !isDescendantOf(next, sv)
                    if (sv.canScrollVertically(if (direction == View.FOCUS_UP) -1 else 1) &&
                        (next == null || focusingOutsideScrollAncestor)
                    ) {
                        // The scroll step in pixels: 140 dp at density 2.0 gives 280 px, applied
                        // as a negative dy for up and a positive one for down.
                        val dy = (SCROLL_REVEAL_EXTRA_DP * resources.displayMetrics.density).toInt()
                        sv.smoothScrollBy(0, if (direction == View.FOCUS_UP) -dy else dy)
                        return true
                    }
                }
            }
            // On a real device horizontal keys skip this block and reach super.onKeyDown; vertical
            // keys, and every arrow on an emulator, take an explicit focus search in the corrected
            // direction, where a result equal to this view counts as no target.
            if (isVertical || runningOnEmulator) {
                val next = focusSearch(direction)
                if (next != null && next !== this) {
                    next.requestFocus(direction)
                    return true
                }
                if (direction == rawDirection) {
                    // 方向未經旋轉修正時交給預設處理。
                    return super.onKeyDown(keyCode, event)
                }
                // 方向經旋轉修正但找不到焦點目標時仍消耗按鍵。
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 自此 view 沿 parent 向上尋找最近的 ScrollView 祖先（找不到回 null）。
     */
    private fun verticalScrollAncestor(): ScrollView? {
        // Walks every parent up to the root, so a ScrollView several levels up is found;
        // HorizontalScrollView does not extend ScrollView and is passed over.
        var p = parent
        while (p != null) {
            if (p is ScrollView) return p
            p = p.parent
        }
        return null
    }

    /**
     * 檢查某 View 是否為某 ViewGroup 的子孫。
     */
    private fun isDescendantOf(view: View, ancestor: ViewGroup): Boolean {
        // Starts from the view's parent, so a view never counts as its own descendant; the walk
        // ends at the root, whose parent is null.
        var parent: ViewParent? = view.parent
        while (parent != null) {
            if (parent === ancestor) return true
            parent = parent.parent
        }
        return false
    }

    private fun focusDirectionForKey(keyCode: Int): Int? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
        else -> null
    }

    private fun undoEmulatorKeyRotation(direction: Int): Int {
        // The number of clockwise steps that undo the rotation: ROTATION_90 gives 3, the same as
        // one counterclockwise turn, so a raw FOCUS_UP goes to RIGHT, then DOWN, then LEFT and
        // ends as FOCUS_LEFT. A missing display counts as unrotated.
        val rotationSteps = when (display?.rotation ?: Surface.ROTATION_0) {
            Surface.ROTATION_90 -> 3
            Surface.ROTATION_180 -> 2
            Surface.ROTATION_270 -> 1
            else -> 0
        }
        var adjustedDirection = direction
        repeat(rotationSteps) {
            adjustedDirection = rotateDirectionClockwise(adjustedDirection)
        }
        return adjustedDirection
    }

    private fun adjustedHorizontalKeyCode(keyCode: Int): Int {
        // Real devices keep the raw key code; on an emulator an arrow key is rotated back and
        // turned into the matching D-pad code, and any other key passes through unchanged.
        if (!runningOnEmulator) return keyCode
        val rawDirection = focusDirectionForKey(keyCode) ?: return keyCode
        return when (undoEmulatorKeyRotation(rawDirection)) {
            View.FOCUS_LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
            View.FOCUS_RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
            View.FOCUS_UP -> KeyEvent.KEYCODE_DPAD_UP
            View.FOCUS_DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
            else -> keyCode
        }
    }

    // dd:escapeExit 透過 DeviceEventEmitter 送出，不帶 view tag。
    private fun emitEscapeExitEvent() {
        val reactContext = context as? ReactContext ?: return
        if (!reactContext.hasActiveReactInstance()) return
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_ESCAPE_EXIT, null)
    }

    private fun emitArrowKeyEvent(direction: String) {
        val reactContext = context as? ReactContext ?: return
        // The event is addressed to this view's tag, so only this view's onRNArrowKey handler
        // receives it, carrying a direction of prev or next.
        val surfaceId = UIManagerHelper.getSurfaceId(this)
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
            ?: return
        dispatcher.dispatchEvent(ArrowKeyEvent(surfaceId, id, direction))
    }

    private fun rotateDirectionClockwise(direction: Int): Int = when (direction) {
        View.FOCUS_UP -> View.FOCUS_RIGHT
        View.FOCUS_RIGHT -> View.FOCUS_DOWN
        View.FOCUS_DOWN -> View.FOCUS_LEFT
        View.FOCUS_LEFT -> View.FOCUS_UP
        else -> direction
    }

    /**
     * The activate event fires on release, pairing with the down press that onKeyDown consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (isActivationKey(keyCode)) {
            emitActivateEvent()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }

    private fun emitFocusEventIfChanged(focused: Boolean) {
        // The view's own listener and the window-wide listener both report the same change, and
        // the syncs can repeat it; for example, on gaining focus the first call sends onRNFocus
        // and the second returns here. The flag is set before the context and dispatcher checks.
        if (lastEmittedFocus == focused) return
        lastEmittedFocus = focused
        val reactContext = context as? ReactContext ?: return
        val surfaceId = UIManagerHelper.getSurfaceId(this)
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(FocusEvent(surfaceId, id, focused))
    }

    private fun emitActivateEvent() {
        val reactContext = context as? ReactContext ?: return
        val surfaceId = UIManagerHelper.getSurfaceId(this)
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id) ?: return
        dispatcher.dispatchEvent(ActivateEvent(surfaceId, id))
    }

    private fun isActivationKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    private class FocusEvent(
        surfaceId: Int,
        viewId: Int,
        private val focused: Boolean,
    ) : Event<FocusEvent>(surfaceId, viewId) {

        override fun getEventName(): String =
            if (focused) EVENT_FOCUS else EVENT_BLUR

        /**
         * JS receives a single focused boolean, true with onRNFocus and false with onRNBlur.
         */
        override fun getEventData(): WritableNativeMap =
            WritableNativeMap().apply {
                putBoolean("focused", focused)
            }

        /**
         * Coalescing is off, so a quick focus followed by a blur reaches JS as two separate
         * events.
         */
        override fun canCoalesce(): Boolean = false
    }

    private class ActivateEvent(
        surfaceId: Int,
        viewId: Int,
    ) : Event<ActivateEvent>(surfaceId, viewId) {

        override fun getEventName(): String = EVENT_ACTIVATE

        override fun getEventData(): WritableNativeMap = WritableNativeMap()

        override fun canCoalesce(): Boolean = false
    }

    private class ArrowKeyEvent(
        surfaceId: Int,
        viewId: Int,
        private val direction: String,
    ) : Event<ArrowKeyEvent>(surfaceId, viewId) {

        override fun getEventName(): String = EVENT_ARROW_KEY

        override fun getEventData(): WritableNativeMap =
            WritableNativeMap().apply {
                putString("direction", direction)
            }

        // 每次方向鍵都要送出，不可合併。
        override fun canCoalesce(): Boolean = false
    }
}
