/*
 * Lets JS drive the home screen widget of DramaWidgetProvider. updateWidgetData writes the
 * widget's fields into the widget_shared_prefs preferences file and refreshes every placed widget.
 * It then downloads the cover on a background thread; if that update is still current, it stores
 * the file path and refreshes again. clearWidgetData empties the same file. Both write methods
 * synchronize on the module instance, as does the thread's check-and-write, so a late download
 * cannot land on newer data. The remaining methods enable or disable the provider component and
 * ask the launcher to pin a widget.
 */
package com.renbenix.native_modules

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.renbenix.widget.DramaWidgetProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.File
import java.net.URL
import java.net.URLConnection

class WidgetBridgeModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * Public so code outside this class can open the same preferences file.
     */
    const val PREFS_NAME = "widget_shared_prefs"
    private const val TAG = "WidgetBridge"
  }

  override fun getName() = "WidgetBridge"

  @ReactMethod
  @Synchronized
  fun updateWidgetData(data: ReadableMap, promise: Promise) {
    try {
      // A null value for these four keys becomes an empty string.
      val type = data.getString("type") ?: ""
      val seriesId = data.getString("seriesId") ?: ""
      val seriesName = data.getString("seriesName") ?: ""
      val coverUrl = data.getString("coverUrl") ?: ""
      // Stays null when the key is absent and is stored as an empty string below.
      val releaseDate = if (data.hasKey("releaseDate")) data.getString("releaseDate") else null
      val isReleased =
        if (data.hasKey("isReleased")) data.getBoolean("isReleased") else false
      val labelText =
        if (data.hasKey("labelText")) data.getString("labelText") else ""
      val labelTextReleased =
        if (data.hasKey("labelTextReleased")) data.getString("labelTextReleased") else ""
      // Defaults to "Watch ▶" when absent; a present null gets the same default at write time.
      val buttonText =
        if (data.hasKey("buttonText")) data.getString("buttonText") else "Watch ▶"
      val badgeText =
        if (data.hasKey("badgeText")) data.getString("badgeText") else ""

      Log.d(
        TAG,
        "updateWidgetData: name=$seriesName, type=$type, isReleased=$isReleased, labelText=$labelText, labelTextReleased=$labelTextReleased, badgeText=$badgeText"
      )

      val prefs =
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

      val editor =
        prefs.edit()
          .putString("type", type)
          .putString("seriesId", seriesId)
          .putString("seriesName", seriesName)

      // The cached path is cleared so a file from an earlier cover never sits beside the new
      // coverUrl. commit writes synchronously, so notifyWidgetUpdate reads the new values.
      editor
        .putString("coverUrl", coverUrl)
        .putString("cachedImageFileName", "")
        .putString("releaseDate", releaseDate ?: "")
        .putBoolean("isReleased", isReleased)
        .putString("labelText", labelText ?: "")
        .putString("labelTextReleased", labelTextReleased ?: "")
        .putString("buttonText", buttonText ?: "Watch ▶")
        .putString("badgeText", badgeText ?: "")
        .putLong("updatedAt", System.currentTimeMillis())
        .commit()

      Log.d(TAG, "Data saved to SharedPreferences")

      notifyWidgetUpdate()

      // Runs off the bridge thread because up to three attempts with 10 s timeouts and back-off
      // sleeps can take a long time.
      Thread {
        val cachedFileName = downloadAndCacheImage(coverUrl, seriesId)
        if (cachedFileName != null) {
          // Stores the absolute path returned by downloadAndCacheImage, unless a later update or a
          // clear has replaced this update's series or cover meanwhile.
          synchronized(this) {
            // After clearWidgetData both keys read null and differ from the strings here, so the
            // path is dropped.
            if (prefs.getString("seriesId", null) != seriesId ||
              prefs.getString("coverUrl", null) != coverUrl
            ) return@Thread
            prefs.edit().putString("cachedImageFileName", cachedFileName).commit()
          }
          Log.d(TAG, "Image cached: $cachedFileName")

          // The second refresh is posted to the main thread.
          Handler(Looper.getMainLooper()).post {
            notifyWidgetUpdate()
          }
        }
      }.start()

      // Resolves once the fields are saved, before the download finishes; a failed download is
      // never reported to JS.
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "updateWidgetData failed: ${e.message}", e)
      promise.reject("UPDATE_FAILED", "Failed to update widget data: ${e.message}", e)
    }
  }

  @ReactMethod
  @Synchronized
  fun clearWidgetData(promise: Promise) {
    val prefs =
      reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Removes every key, including the cached path, but the image file stays in filesDir.
    prefs.edit().clear().commit()

    notifyWidgetUpdate()

    promise.resolve(true)
  }

  /**
   * Enables or disables the widget provider component without killing the app.
   */
  @ReactMethod
  fun setWidgetProviderEnabled(enabled: Boolean, promise: Promise) {
    try {
      val ctx = reactApplicationContext
      val cn = ComponentName(ctx, DramaWidgetProvider::class.java)
      // DONT_KILL_APP keeps the process alive while the component state changes.
      ctx.packageManager.setComponentEnabledSetting(
        cn,
        if (enabled) {
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        },
        PackageManager.DONT_KILL_APP
      )
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "setWidgetProviderEnabled failed: ${e.message}", e)
      promise.reject("WIDGET_PROVIDER_TOGGLE", e.message, e)
    }
  }

  /** Ask launcher to pin our widget. Resolves false if unsupported. */
  @ReactMethod
  fun requestPinWidget(promise: Promise) {
    val mgr = AppWidgetManager.getInstance(reactApplicationContext)
    val provider = ComponentName(reactApplicationContext, DramaWidgetProvider::class.java)
    // Resolves true once the request is sent, not once the user accepts it.
    if (mgr.isRequestPinAppWidgetSupported) {
      mgr.requestPinAppWidget(provider, null, null)
      promise.resolve(true)
    } else {
      promise.resolve(false)
    }
  }

  private fun notifyWidgetUpdate() {
    try {
      val context = reactApplicationContext
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val componentName = ComponentName(context, DramaWidgetProvider::class.java)
      // Empty when no widget is placed, so the loop does nothing.
      val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

      Log.d(TAG, "notifyWidgetUpdate: found ${appWidgetIds.size} widgets")

      for (appWidgetId in appWidgetIds) {
        DramaWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId)
        Log.d(TAG, "Updated widget id=$appWidgetId")
      }
    } catch (e: Exception) {
      // Errors are only logged, so updateWidgetData does not reject after its data is already
      // saved.
      Log.e(TAG, "notifyWidgetUpdate failed: ${e.message}", e)
    }
  }

  private fun downloadAndCacheImage(urlString: String, seriesId: String): String? {
    // Three attempts. The sleep is 1000 shl attempt: 1000 ms after the first failure, 2000 ms
    // after the second, none after the third.
    for (attempt in 0 until 3) {
      try {
        val url = URL(urlString)
        val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        // The whole image is held in memory before it is written; the stream is closed even when
        // the read fails.
        val bytes = connection.inputStream.use { it.readBytes() }

        val cacheDir = reactContext.filesDir
        // One file per seriesId, so a new cover for the same series replaces the old file.
        val fileName = "widget_poster_${seriesId}.jpg"
        val file = File(cacheDir, fileName)

        file.writeBytes(bytes)

        return file.absolutePath
      } catch (e: Exception) {
        Log.e(TAG, "downloadAndCacheImage attempt ${attempt + 1} failed: ${e.message}", e)
        if (attempt < 2) {
          Thread.sleep(1000L shl attempt)
        }
      }
    }
    // Reached only after all three attempts fail; the caller then stores nothing.
    return null
  }
}
