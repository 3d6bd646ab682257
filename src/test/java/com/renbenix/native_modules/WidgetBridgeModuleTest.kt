/*
 * Drives WidgetBridgeModule against a widget created through Robolectric's AppWidgetManager
 * shadow, with covers served by a local HTTP server. It checks the drawn widget views, tap
 * intents, stored preferences and promise results. Each update is drawn at once with a placeholder
 * cover. A download thread then fetches the cover, stores it under a per-series file name in the
 * widget preferences and posts a second redraw, which the helpers wait for by polling and then
 * idling the main looper. Native graphics mode lets the tests read real pixels from the cover
 * bitmap.
 */
package com.renbenix.native_modules

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.renbenix.JsSide
import com.renbenix.R
import com.renbenix.SplashActivity
import com.renbenix.widget.DramaWidgetProvider
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The home-screen widget as JS drives it through `WidgetBridge`, read back from the drawn widget. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetBridgeModuleTest {
  private val js = JsSide()
  private val bridge: WidgetBridgeModule = js.module("WidgetBridge")
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(js.app))
  /**
   * Bound to loopback on port 0, so the system picks a free port; cover() reads it back from
   * server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  /**
   * Counts every answered request, failed ones included; a request held under /late/ is counted
   * only once it is released.
   */
  private val requests = AtomicInteger()
  /**
   * Volatile because the server's pool threads read it.
   */
  @Volatile private var failing = false
  /** Covers under /late/ are answered only once this is counted down. */
  @Volatile private var late = CountDownLatch(1)

  @Before
  fun setUp() {
    // a cover per path: /<rgb hex>.png is a small solid image of that colour; while [failing], 404
    server.executor = Executors.newCachedThreadPool()
    // A request under /late/ blocks for up to 10 s before it is served or refused; handlers run on
    // the cached pool, so a held request does not block the others.
    server.createContext("/") { ex ->
      if (ex.requestURI.path.startsWith("/late/")) late.await(10, TimeUnit.SECONDS)
      val png = ByteArrayOutputStream().also { out ->
        val rgb = ex.requestURI.path.substringAfterLast('/').removeSuffix(".png").toInt(16)
        val img = BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB)
        // Every pixel gets the same value, so the centre pixel the tests read is exactly that
        // colour.
        for (x in 0 until 40) for (y in 0 until 60) img.setRGB(x, y, rgb)
        ImageIO.write(img, "png", out)
      }.toByteArray()
      requests.incrementAndGet()
      // A length of -1 sends the 404 with no body; the image built above is discarded.
      if (failing) ex.sendResponseHeaders(404, -1)
      else ex.sendResponseHeaders(200, png.size.toLong()).also { ex.responseBody.write(png) }
      ex.close()
    }
    server.start()
  }

  @After
  fun tearDown() {
    js.close()
    // The latch is opened after the JsSide closes, so a handler still waiting under /late/ returns
    // before the server stops without delay and its pool shuts down.
    late.countDown()
    server.stop(0)
    (server.executor as ExecutorService).shutdown()
  }

  /**
   * %06x zero-pads the colour to six lowercase hex digits, so 0x27AE60 becomes /27ae60.png; under,
   * such as /late, goes before the file name.
   */
  private fun cover(rgb: Int, under: String = "") = "http://127.0.0.1:${server.address.port}$under/%06x.png".format(rgb)

  /**
   * Booleans are stored as booleans and everything else as strings or null; any other value type
   * throws ClassCastException.
   */
  private fun series(vararg fields: Pair<String, Any?>) =
      JavaOnlyMap().apply { fields.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v as String?) } }

  /**
   * Returns the mock promise so a test can verify how the update was answered.
   */
  private fun update(data: JavaOnlyMap) = mock(Promise::class.java).also { bridge.updateWidgetData(data, it) }

  private fun view(widgetId: Int) = widgets.getViewFor(widgetId)

  private fun text(widgetId: Int, id: Int) = view(widgetId).findViewById<TextView>(id)!!

  /**
   * The ARGB value of the cover bitmap's middle pixel, as drawn by the last redraw.
   */
  private fun coverCentre(widgetId: Int) =
      (view(widgetId).findViewById<ImageView>(R.id.widget_cover_image)!!.drawable as BitmapDrawable).bitmap
          .let { it.getPixel(it.width / 2, it.height / 2) }

  private fun prefs() = js.app.getSharedPreferences(WidgetBridgeModule.PREFS_NAME, Context.MODE_PRIVATE)

  /** Waits for the cover download thread to store the file, then runs the redraw it posts. */
  private fun awaitCover(): String {
    val until = System.currentTimeMillis() + 10_000
    // First wait: until the download thread has stored the file name in the preferences, or 10 s
    // pass.
    while (prefs().getString("cachedImageFileName", "").isNullOrEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
    val main = shadowOf(Looper.getMainLooper())
    // Second wait: until the main looper has a task queued, which is the posted redraw; idle()
    // then runs it.
    while (main.isIdle && System.currentTimeMillis() < until) Thread.sleep(20) // the redraw is posted after the file is stored
    main.idle()
    // An empty string when nothing was stored before the deadline.
    return prefs().getString("cachedImageFileName", "")!!
  }

  /** The intent a tap on the widget sends. */
  private fun tap(widgetId: Int): Intent {
    // performClick fires the widget's pending intent; the started intent is read from the app's
    // shadow.
    view(widgetId).performClick()
    return shadowOf(js.app).nextStartedActivity
  }

  @Test
  fun showsTwoSeriesOneAfterTheOtherWithTheirCovers() {
    // Created with the placeholder layout, which lacks the series views until an update draws one.
    val id = widgets.createWidget(DramaWidgetProvider::class.java, R.layout.widget_drama_placeholder)

    val first = update(series("type" to "premiere", "seriesId" to "11", "seriesName" to "Moon River",
        "coverUrl" to cover(0xC0392B), "isReleased" to false, "labelText" to "Premieres Friday",
        "labelTextReleased" to "Out now", "badgeText" to "NEW", "buttonText" to "Watch"))
    // The promise resolves before the cover has been fetched.
    verify(first).resolve(true)
    assertEquals("Moon River", text(id, R.id.widget_series_name).text.toString())
    assertEquals("Premieres Friday", text(id, R.id.widget_premiere_label).text.toString())
    assertEquals(0xFFFFFFFF.toInt(), text(id, R.id.widget_premiere_label).currentTextColor)
    // Not yet released, so the badge stays hidden even though badgeText is set.
    assertEquals(View.GONE, text(id, R.id.widget_badge).visibility)
    assertEquals("Watch", text(id, R.id.widget_watch_btn).text.toString())
    assertNotEquals(0xFFC0392B.toInt(), coverCentre(id)) // drawn at once, with the placeholder cover
    val link = tap(id)
    assertEquals(Intent.ACTION_VIEW, link.action)
    assertEquals(js.app.packageName, link.`package`)
    assertEquals("exampleapp://data?action=navigateTo&provider=widget&screen=PLAYER&seriesId=11&type=widget_new",
        link.dataString)

    val cached = awaitCover()
    // The cover file is named after seriesId.
    assertEquals(File(js.app.filesDir, "widget_poster_11.jpg").absolutePath, cached)
    assertEquals(0xFFC0392B.toInt(), coverCentre(id)) // second redraw, with the downloaded cover

    update(series("type" to "recommend", "seriesId" to "12", "seriesName" to "Sun Road",
        "coverUrl" to cover(0x27AE60), "isReleased" to true, "labelText" to "Premieres Friday",
        "labelTextReleased" to "Out now", "badgeText" to "NEW", "buttonText" to "Watch"))
    assertEquals("Sun Road", text(id, R.id.widget_series_name).text.toString())
    assertEquals("Out now", text(id, R.id.widget_premiere_label).text.toString())
    // Released, so the released label is shown in the released colour, and the badge appears.
    assertEquals(0xFFFFD04F.toInt(), text(id, R.id.widget_premiere_label).currentTextColor)
    assertEquals("NEW", text(id, R.id.widget_badge).text.toString())
    assertEquals(View.VISIBLE, text(id, R.id.widget_badge).visibility)
    assertNotEquals(0xFF27AE60.toInt(), coverCentre(id)) // the first series' cover is not kept for the second
    assertEquals("exampleapp://data?action=navigateTo&provider=widget&screen=PLAYER&seriesId=12&type=widget_rec",
        tap(id).dataString)
    assertEquals(File(js.app.filesDir, "widget_poster_12.jpg").absolutePath, awaitCover())
    assertEquals(0xFF27AE60.toInt(), coverCentre(id))
  }

  @Test
  fun clearingShowsThePlaceholderThatOpensTheApp() {
    val id = widgets.createWidget(DramaWidgetProvider::class.java, R.layout.widget_drama_placeholder)
    update(series("type" to "premiere", "seriesId" to "11", "seriesName" to "Moon River", "coverUrl" to cover(0xC0392B)))
    awaitCover()

    val cleared = mock(Promise::class.java)
    bridge.clearWidgetData(cleared)

    verify(cleared).resolve(true)
    // The series name view is gone, so the widget shows the placeholder layout again.
    assertNull(view(id).findViewById(R.id.widget_series_name))
    // Its tap now opens SplashActivity by component instead of a series link.
    assertEquals(SplashActivity::class.java.name, tap(id).component?.className)
  }

  /** Lets the held /late/ cover through and waits until its download has stored [file] and finished. */
  private fun letLateCoverThrough(file: String) {
    // Releases every request waiting under /late/.
    late.countDown()
    val until = System.currentTimeMillis() + 10_000
    while (!File(js.app.filesDir, file).exists() && System.currentTimeMillis() < until) Thread.sleep(20)
    // The file can exist before the download has finished, so the extra 300 ms lets it complete
    // before the main looper runs.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun aCoverArrivingLateIsNotKeptForTheNextSeriesNorAfterAClear() {
    val id = widgets.createWidget(DramaWidgetProvider::class.java, R.layout.widget_drama_placeholder)
    // The server holds series 11's cover while series 12 replaces the series.
    update(series("type" to "premiere", "seriesId" to "11", "seriesName" to "Moon River", "coverUrl" to cover(0xC0392B, "/late")))
    update(series("type" to "recommend", "seriesId" to "12", "seriesName" to "Sun Road", "coverUrl" to cover(0x27AE60)))
    assertEquals(File(js.app.filesDir, "widget_poster_12.jpg").absolutePath, awaitCover())

    letLateCoverThrough("widget_poster_11.jpg")
    // The late download replaced neither the stored name nor the drawn cover.
    assertEquals(File(js.app.filesDir, "widget_poster_12.jpg").absolutePath, prefs().getString("cachedImageFileName", ""))
    assertEquals(0xFF27AE60.toInt(), coverCentre(id))

    // The old latch is already open; a fresh one holds the next /late/ request.
    late = CountDownLatch(1)
    update(series("type" to "premiere", "seriesId" to "13", "seriesName" to "Moon River", "coverUrl" to cover(0xC0392B, "/late")))
    bridge.clearWidgetData(mock(Promise::class.java))
    letLateCoverThrough("widget_poster_13.jpg")
    // After the clear the key is absent, and the late download did not write it back.
    assertNull(prefs().getString("cachedImageFileName", null))
  }

  @Test
  fun enablesAndDisablesTheWidgetProvider() {
    val provider = ComponentName(js.app, DramaWidgetProvider::class.java)
    val off = mock(Promise::class.java)
    bridge.setWidgetProviderEnabled(false, off)
    verify(off).resolve(true)
    // The provider component's enabled state in the package manager follows the flag.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, js.app.packageManager.getComponentEnabledSetting(provider))

    val on = mock(Promise::class.java)
    bridge.setWidgetProviderEnabled(true, on)
    verify(on).resolve(true)
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, js.app.packageManager.getComponentEnabledSetting(provider))
  }

  @Test
  fun asksTheLauncherToPinOnlyWhereItCan() {
    // The shadow answers isRequestPinAppWidgetSupported with this flag.
    widgets.setRequestPinAppWidgetSupported(false)
    val unsupported = mock(Promise::class.java)
    bridge.requestPinWidget(unsupported)
    verify(unsupported).resolve(false)

    widgets.setRequestPinAppWidgetSupported(true)
    val asked = mock(Promise::class.java)
    bridge.requestPinWidget(asked)
    verify(asked).resolve(true)
  }

  @Test
  fun labelAndBadgeFollowTheReleaseStateAndSkipEmptyTexts() {
    val id = widgets.createWidget(DramaWidgetProvider::class.java, R.layout.widget_drama_placeholder)
    // Every call rewrites the same series 11; only the labels, the released state and the badge
    // change.
    fun show(released: Boolean, label: String, labelReleased: String, badge: String) = update(series(
        "type" to "premiere", "seriesId" to "11", "seriesName" to "Moon River", "isReleased" to released,
        "labelText" to label, "labelTextReleased" to labelReleased, "badgeText" to badge))

    show(released = true, label = "Premieres Friday", labelReleased = "", badge = "")
    assertEquals("Premieres Friday", text(id, R.id.widget_premiere_label).text.toString()) // released, no released label
    assertEquals(0xFFFFD04F.toInt(), text(id, R.id.widget_premiere_label).currentTextColor)
    assertEquals(View.GONE, text(id, R.id.widget_badge).visibility) // released, empty badge

    show(released = false, label = "", labelReleased = "Out now", badge = "NEW")
    assertEquals(View.GONE, text(id, R.id.widget_premiere_label).visibility) // not released: the released label is not used

    show(released = true, label = "", labelReleased = "", badge = "NEW")
    assertEquals(View.GONE, text(id, R.id.widget_premiere_label).visibility)
    // Released with non-empty badge text, so the badge shows.
    assertEquals(View.VISIBLE, text(id, R.id.widget_badge).visibility)
    assertEquals("Watch ▶", text(id, R.id.widget_watch_btn).text.toString()) // no buttonText: the default

    // No isReleased and no labels here; only buttonText is checked.
    update(series("type" to "premiere", "seriesId" to "11", "seriesName" to "Moon River", "buttonText" to ""))
    assertEquals("", text(id, R.id.widget_watch_btn).text.toString()) // an empty buttonText is kept
  }

  @Test
  fun seriesWithoutNameIsShownWithAnEmptyName() {
    val id = widgets.createWidget(DramaWidgetProvider::class.java, R.layout.widget_drama_placeholder)

    // No seriesName and no coverUrl, yet the update resolves and the link still carries seriesId
    // 11.
    val promise = update(series("type" to "premiere", "seriesId" to "11", "labelText" to "Premieres Friday"))

    verify(promise).resolve(true)
    assertEquals("", text(id, R.id.widget_series_name).text.toString())
    assertEquals("Premieres Friday", text(id, R.id.widget_premiere_label).text.toString())
    assertEquals("exampleapp://data?action=navigateTo&provider=widget&screen=PLAYER&seriesId=11&type=widget_new",
        tap(id).dataString)
  }

  @Test
  fun coverDownloadGivesUpAfterThreeTries() {
    val id = widgets.createWidget(DramaWidgetProvider::class.java, R.layout.widget_drama_placeholder)
    // Set before the update, so every attempt gets a 404.
    failing = true

    update(series("type" to "premiere", "seriesId" to "11", "seriesName" to "Moon River", "coverUrl" to cover(0xC0392B)))

    val until = System.currentTimeMillis() + 10_000
    // Waits for the third request, then 300 ms more, in which a fourth request would show up.
    while (requests.get() < 3 && System.currentTimeMillis() < until) Thread.sleep(20)
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(3, requests.get())
    // An empty name is stored, not a missing key, since getString's null default is not returned.
    assertEquals("", prefs().getString("cachedImageFileName", null))
    // The served colour never reached the widget.
    assertNotEquals(0xFFC0392B.toInt(), coverCentre(id))
  }
}
