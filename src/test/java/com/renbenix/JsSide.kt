/*
 * Builds a React Native bridge context for Robolectric tests and records what native code sends
 * back to JS. A CatalystInstance mock routes getJSModule, getFabricUIManager and getNativeModule
 * to the fields here. Device events land in events after onEmit runs. View events land in
 * viewEvents or receivedViewEvents. Mount listeners collect in mountListeners until mounted()
 * calls them. Native modules are created once in init, after the context is bound to that mock,
 * and module() and viewManager() look them up by JS name. Only one JsSide can be open per thread,
 * because each one registers a static Arguments mock that close() releases.
 */
package com.renbenix

import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerListener
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.util.concurrent.CopyOnWriteArrayList
import org.mockito.Answers.RETURNS_DEFAULTS
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.RuntimeEnvironment

/**
 * Plays React Native's host and the JS side for tests: a bridge context on the app whose native
 * modules and view managers come from [MainApplication.packages], as React Native would create them.
 * The JS bridge, `Arguments` (native maps) and the Fabric UI manager are Mockito stand-ins that record
 * what native code sends to JS. Close it after each test (it holds a static mock).
 */
class JsSide : AutoCloseable {
  /**
   * The cast holds because the Robolectric application is TestMainApplication, a MainApplication
   * subclass.
   */
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val context = BridgeReactContext(app)

  /** Device events emitted to JS, in order: (name, payload). Any thread may emit. */
  val events: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()
  /** Called before each device event is recorded; a test may throw from it to fail a delivery. */
  var onEmit: (String) -> Unit = {}
  /** View events dispatched through the Fabric event dispatcher. */
  val viewEvents = mutableListOf<Event<*>>()
  /** Names of the view events sent through the bridge's RCTEventEmitter. */
  val receivedViewEvents: MutableList<String> = CopyOnWriteArrayList()
  /** Whether a Fabric UI manager is running. */
  var fabricRunning = true
  /**
   * Filled and emptied only through the Fabric mock's add and remove listener calls; mounted()
   * calls a copy of it, so a listener may remove itself while being called.
   */
  val mountListeners = mutableListOf<UIManagerListener>()

  private val dispatcher = mock(EventDispatcher::class.java) { inv ->
    if (inv.method.name == "dispatchEvent") viewEvents += inv.arguments[0] as Event<*>
    null
  }
  /**
   * Other methods fall back to Mockito's defaults, such as null, zero, false or an empty
   * collection.
   */
  private val fabric: UIManager = mock(UIManager::class.java) { inv ->
    when (inv.method.name) {
      "getEventDispatcher" -> dispatcher
      "addUIManagerEventListener" -> mountListeners.add(inv.arguments[0] as UIManagerListener).let { null }
      "removeUIManagerEventListener" -> mountListeners.remove(inv.arguments[0]).let { null }
      else -> RETURNS_DEFAULTS.answer(inv)
    }
  }
  /**
   * A plain lambda, not a mock: onEmit runs first, so a throw from it leaves the event unrecorded.
   */
  private val emitter = RCTDeviceEventEmitter { name, data -> onEmit(name); events += name to data }
  /**
   * receiveEvent's second argument is the event name; the target tag and the payload are dropped.
   */
  private val viewEmitter = mock(RCTEventEmitter::class.java) { inv ->
    if (inv.method.name == "receiveEvent") receivedViewEvents += inv.arguments[1] as String
    null
  }
  /**
   * Every getter returns a fresh MessageQueueThread mock whose methods do nothing, so work posted
   * to any queue is never run.
   */
  private val queues = mock(ReactQueueConfiguration::class.java) { mock(MessageQueueThread::class.java) }
  val modules: List<NativeModule>
  private val arguments: MockedStatic<Arguments>

  init {
    // getJSModule gives viewEmitter only for RCTEventEmitter and emitter for any other interface.
    // fabricRunning is read at each call, so a test may switch it after construction.
    // getNativeModule matches a Class key by isInstance and any other key by module name, reading
    // modules at the time of the call.
    val catalyst = mock(CatalystInstance::class.java) { inv ->
      when (inv.method.name) {
        "getJSModule" -> if (inv.arguments[0] == RCTEventEmitter::class.java) viewEmitter else emitter
        "getReactQueueConfiguration" -> queues
        "getFabricUIManager" -> if (fabricRunning) fabric else null
        "getNativeModule" -> inv.arguments[0].let { key ->
          modules.firstOrNull { if (key is Class<*>) key.isInstance(it) else it.name == key }
        }
        else -> RETURNS_DEFAULTS.answer(inv)
      }
    }
    // Binds the context to the mock, so the context's JS module and UI manager lookups reach it;
    // native modules are created only after this.
    context.initializeWithInstance(catalyst)
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(app)
    // React Native's own MainReactPackage is left out, so modules holds only the modules of the
    // app's other packages.
    modules = app.packages().filter { it !is MainReactPackage }.flatMap { it.createNativeModules(context) }
    arguments = mockArguments()
  }

  /**
   * single throws when no module, or more than one, has this name; a wrong T fails only where the
   * caller uses the result.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> module(jsName: String): T = modules.single { it.name == jsName } as T

  /**
   * The view manager that the host's lazy registry makes for [jsName]: the first on-demand package in the list that
   * makes one (the instance manager's own `createViewManager` walks the same list, but needs a running React instance).
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> viewManager(jsName: String): T = app.packages().filterIsInstance<ViewManagerOnDemandReactPackage>()
      .firstNotNullOf { it.createViewManager(context, jsName) } as T

  /** Fabric has dispatched the pending mount items. */
  fun mounted() = mountListeners.toList().forEach { it.didDispatchMountItems(fabric) }

  fun eventNames() = events.map { it.first }

  /**
   * Must run on the thread that built this JsSide, where the static mock is registered.
   */
  override fun close() = arguments.close()

  companion object {
    /** Arguments' native maps stand in as JavaOnlyMap/JavaOnlyArray; a static mock holds for the thread that makes it. */
    @JvmStatic
    fun mockArguments(): MockedStatic<Arguments> = mockStatic(Arguments::class.java) { inv ->
      when (inv.method.name) {
        "createMap" -> JavaOnlyMap()
        "createArray" -> JavaOnlyArray()
        else -> inv.callRealMethod()
      }
    }
  }
}
