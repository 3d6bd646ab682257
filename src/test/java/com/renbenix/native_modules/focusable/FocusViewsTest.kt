/*
 * Drives the focusable and focus-block view managers the way React Native does, inside a
 * Robolectric activity in non-touch mode, and checks what reaches JS. Views are created with even
 * tags from 2 and added to a LinearLayout screen at a fixed size. The main looper is then idled so
 * that layout and posted focus work run. Commands and prop updates go through the managers, and
 * key presses go through the window's root view. The assertions read the view events and module
 * events that JsSide recorded.
 */
package com.renbenix.native_modules.focusable

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.renbenix.JsSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/** D-pad focus views as React Native creates them through `RNFocusableView` and `RNFocusBlockView`. */
@RunWith(RobolectricTestRunner::class)
class FocusViewsTest {
  private lateinit var js: JsSide
  private lateinit var focusables: RNFocusableViewManager
  private lateinit var blocks: RNFocusBlockViewManager
  private lateinit var themed: ThemedReactContext
  private lateinit var screen: LinearLayout
  /**
   * Advanced by 2 for each created view, so the first view gets tag 2 and the second gets 4, which
   * is what the event strings in the assertions expect.
   */
  private var nextTag = 2 // even tags are Fabric views

  @Before
  fun setUp() {
    js = JsSide()
    focusables = js.viewManager("RNFocusableView")
    blocks = js.viewManager("RNFocusBlockView")
    // Set before the activity is built, because in touch mode requestFocus fails on views that are
    // not focusable in touch mode, and the focus commands would do nothing.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false) // a D-pad device
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    themed = ThemedReactContext(js.context, activity, null, 1)
    // the first child takes the focus that a cleared view gives back
    screen = LinearLayout(activity).apply { addView(View(activity).apply { isFocusable = true }) }
    activity.setContentView(screen)
  }

  @After
  fun tearDown() = js.close()

  /**
   * Every view goes through the manager's createView with initial props given as key and value
   * pairs; for example, create(focusables, "autoFocus", true) builds {autoFocus: true}.
   * nextTag.also hands out the current tag before adding 2.
   */
  private fun <V : View> create(manager: ViewManager<V, *>, vararg props: Any?): V =
      manager.createView(nextTag.also { nextTag += 2 }, themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null,
          JSResponderHandler())

  /** React Native gives each view its size; a view without one cannot take focus. */
  private fun focusable(vararg props: Any?) = create(focusables, *props).also { screen.addView(it, 100, 50); idle() }

  /**
   * Runs everything queued on the main looper, including layout passes and any focus requests the
   * views posted.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Flattens each recorded view event to name@tag, such as topRnFocus@2, so a whole sequence
   * compares as one list.
   */
  private fun viewEvents() = js.viewEvents.map { "${it.eventName}@${it.viewTag}" }

  /** A key pressed on the device: the window hands it to the focused view. */
  private fun press(keyCode: Int, repeat: Int = 0) {
    // Down then up, both sent to the root view so dispatch follows the real path to the focused
    // view; the repeat count applies only to the down event.
    screen.rootView.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat))
    screen.rootView.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0))
  }

  @Test
  fun focusAndBlurCommandsReachJsAsEvents() {
    val first = focusable()
    val second = focusable()

    // The focus command gets an empty array here and null below, so both forms of args must be
    // accepted.
    focusables.receiveCommand(first, "focus", JavaOnlyArray())
    focusables.receiveCommand(second, "focus", null)
    focusables.receiveCommand(second, "blur", null)

    assertFalse(second.isFocused)
    // Focusing the second view blurs the first, so topRnBlur@2 comes before topRnFocus@4; the blur
    // command then adds topRnBlur@4.
    assertEquals(listOf("topRnFocus@2", "topRnBlur@2", "topRnFocus@4", "topRnBlur@4"), viewEvents())
  }

  @Test
  fun keysOfTheFocusedViewReachJsAsActivateArrowAndEscapeEvents() {
    val arrows = focusable("emitHorizontalArrowKeys", true)
    val plain = focusable()

    focusables.receiveCommand(arrows, "focus", null)
    press(KeyEvent.KEYCODE_DPAD_CENTER)
    press(KeyEvent.KEYCODE_DPAD_LEFT)
    press(KeyEvent.KEYCODE_DPAD_RIGHT)
    focusables.receiveCommand(plain, "focus", null)
    press(KeyEvent.KEYCODE_DPAD_RIGHT) // without the prop, no arrow event
    press(KeyEvent.KEYCODE_ESCAPE)
    press(KeyEvent.KEYCODE_ESCAPE, repeat = 1) // a held key does not exit again

    // Activate and both arrow events belong to tag 2. Escape emits no view event but a single
    // module event, checked below, because the repeated press is ignored.
    assertEquals(listOf("topRnFocus@2", "topRnActivate@2", "topRnArrowKey@2", "topRnArrowKey@2", "topRnBlur@2",
        "topRnFocus@4"), viewEvents())
    assertEquals(listOf("dd:escapeExit"), js.eventNames())
    // The arrow event is exported as a direct event, so JS receives it on the onRNArrowKey prop.
    assertEquals(mapOf("registrationName" to "onRNArrowKey"),
        focusables.exportedCustomDirectEventTypeConstants["topRnArrowKey"])
  }

  @Test
  fun focusEnabledAndAutoFocusProps() {
    val view = focusable()
    focusables.receiveCommand(view, "focus", null)

    // Turning focusEnabled off while the view holds focus takes the focus away, and focus commands
    // are then ignored until it is turned back on.
    focusables.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("focusEnabled", false)))
    assertFalse(view.isFocused)
    focusables.receiveCommand(view, "focus", null)
    assertFalse(view.isFocused)

    focusables.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("focusEnabled", true)))
    focusables.receiveCommand(view, "focus", null)
    assertTrue(view.isFocused)

    // autoFocus takes effect once the view is attached and sized and the looper has idled inside
    // focusable, without any command.
    val auto = focusable("autoFocus", true)
    assertTrue(auto.isFocused)
  }

  @Test
  fun blockedViewKeepsFocusOutOfItsChildren() {
    val block = create(blocks).also { screen.addView(it, 100, 50); idle() }
    // Laid out by hand, because nothing else gives the inner view a size inside the block, and a
    // view without a size cannot take focus.
    val inner = create(focusables).also { block.addView(it); it.layout(0, 0, 100, 50) }
    focusables.receiveCommand(inner, "focus", null)

    // Blocking pulls focus out of a child that already holds it and refuses new focus commands;
    // isAnyBlocked is read from the class, not from one block.
    blocks.updateProperties(block, ReactStylesDiffMap(JavaOnlyMap.of("blocked", true)))
    assertFalse(inner.isFocused)
    assertTrue(RNFocusBlockView.isAnyBlocked)
    focusables.receiveCommand(inner, "focus", null)
    assertFalse(inner.isFocused)

    blocks.updateProperties(block, ReactStylesDiffMap(JavaOnlyMap.of("blocked", false)))
    assertFalse(RNFocusBlockView.isAnyBlocked)
    focusables.receiveCommand(inner, "focus", null)
    assertTrue(inner.isFocused)

    blocks.updateProperties(block, ReactStylesDiffMap(JavaOnlyMap.of("blocked", true)))
    // A second blocked=true must not count again, so removing the view once brings isAnyBlocked
    // back to false.
    blocks.updateProperties(block, ReactStylesDiffMap(JavaOnlyMap.of("blocked", true))) // counted once
    screen.removeView(block)
    assertFalse(RNFocusBlockView.isAnyBlocked)
  }
}
