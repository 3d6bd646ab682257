/*
 * Looks up the RCTText manager through JsSide and checks that it builds a DecorationSafeTextView,
 * while the package returns null for other names. It also checks that the view builds its text
 * layout during draw when React Native sets its bounds without a measure pass.
 */
package com.renbenix.native_modules.textdecoration

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.views.text.ReactTextView
import com.renbenix.JsSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** React Native asks the app's package list for `RCTText` and gets the decoration-safe text view. */
@RunWith(RobolectricTestRunner::class)
class TextDecorationFixPackageTest {
  private val js = JsSide()

  @After
  fun tearDown() = js.close()

  @Test
  fun rctTextIsTheDecorationSafeTextViewThatDrawsWithALayout() {
    val manager = js.viewManager<ViewManager<ReactTextView, *>>("RCTText")
    // The package answers only for RCTText; any other name, such as RCTView, gets null.
    assertNull(TextDecorationFixPackage().createViewManager(js.context, "RCTView"))

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = manager.createView(2, ThemedReactContext(js.context, activity, null, 1), null, null, JSResponderHandler())
    assertEquals(DecorationSafeTextView::class.java, view.javaClass)
    assertFalse(view.useBoundsForWidth)

    view.text = "Episode 1"
    view.layout(0, 0, 200, 40) // laid out by React Native without a measure pass
    // No measure pass has run, so no layout exists until draw builds one.
    assertNull(view.layout)
    view.draw(Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)))
    assertNotNull(view.layout)
  }
}
