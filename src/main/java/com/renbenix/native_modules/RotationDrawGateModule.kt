/*
 * Forwards a width and height sent from JS to RotationDrawGate.onJsCommit, timed to follow the
 * Fabric UI manager's dispatch of mount items. reportLayout keeps only the latest size in
 * pendingReport and registers mountListener once. The listener's didDispatchMountItems takes and
 * clears that size, so several reports between two dispatches collapse into one call with the last
 * values. Without a Fabric UI manager the size goes straight to the UI thread instead, and
 * invalidate unregisters the listener.
 */
package com.renbenix.native_modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerListener
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Passes the layout size reported from JS to [RotationDrawGate] once the UI manager has
 * dispatched the pending mount items (or right away on the UI thread when there is no UI manager).
 */
class RotationDrawGateModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * attachContext runs when the module is constructed, before any reportLayout call can reach
   * RotationDrawGate.
   */
  init {
    RotationDrawGate.attachContext(reactContext)
  }

  override fun getName(): String = NAME

  /**
   * Holds at most one size: a newer report overwrites an older one that no dispatch has consumed
   * yet.
   */
  private val pendingReport = AtomicReference<Pair<Float, Float>?>(null)
  /**
   * Guards registration so concurrent reportLayout calls add mountListener only once.
   */
  private val listenerAdded = AtomicBoolean(false)

  private val mountListener = object : UIManagerListener {
    override fun willDispatchViewUpdates(uiManager: UIManager) = Unit
    override fun didDispatchMountItems(uiManager: UIManager) {
      // getAndSet(null) consumes the size atomically, so each stored size is delivered at most
      // once and a dispatch with no new report does nothing.
      val size = pendingReport.getAndSet(null) ?: return
      RotationDrawGate.onJsCommit(size.first, size.second)
    }
    override fun didScheduleMountItems(uiManager: UIManager) = Unit
    override fun didMountItems(uiManager: UIManager) = Unit
    override fun willMountItems(uiManager: UIManager) = Unit
  }

  /**
   * No-op emitter hooks; this module sends no events.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  @ReactMethod
  fun reportLayout(widthDp: Double, heightDp: Double) {
    val w = widthDp.toFloat()
    val h = heightDp.toFloat()
    val uiManager = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)
    if (uiManager == null) {
      UiThreadUtil.runOnUiThread { RotationDrawGate.onJsCommit(w, h) }
      return
    }
    // The size is stored before the listener is registered, so the first dispatch after
    // registration already finds it.
    pendingReport.set(w to h)
    if (listenerAdded.compareAndSet(false, true)) {
      uiManager.addUIManagerEventListener(mountListener)
    }
  }

  override fun invalidate() {
    // Removes only if added, and resets the flag so a later reportLayout can register again.
    if (listenerAdded.compareAndSet(true, false)) {
      UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)
        ?.removeUIManagerEventListener(mountListener)
    }
    super.invalidate()
  }

  companion object {
    private const val NAME = "RotationDrawGate"
  }
}
