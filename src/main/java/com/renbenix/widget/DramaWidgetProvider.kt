package com.renbenix.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.renbenix.R
import java.io.File

/**
 * Native Android App Widget Provider.
 * Reads widget data from SharedPreferences and updates the UI.
 */
class DramaWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Each widget id is updated inside its own try, so one failing id does not stop the rest.
        for (appWidgetId in appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "onUpdate failed for id=$appWidgetId: ${e.message}", e)
            }
        }
    }

    companion object {
        private const val TAG = "DramaWidget"

        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            // Any key missing from this file reads as the default given here.
            val prefs = context.getSharedPreferences("widget_shared_prefs", Context.MODE_PRIVATE)
            val type = prefs.getString("type", null)
            val seriesId = prefs.getString("seriesId", null)
            val seriesName = prefs.getString("seriesName", null)
            // Cover image is stored as a local file path.
            val cachedImagePath = prefs.getString("cachedImageFileName", "")
            var labelText = prefs.getString("labelText", "")
            var labelTextReleased = prefs.getString("labelTextReleased", "")
            val buttonText = prefs.getString("buttonText", "Watch ▶")
            val badgeText = prefs.getString("badgeText", "")
            val isReleased = prefs.getBoolean("isReleased", false)

            // If no data available, show placeholder layout with launcher icon
            if (type == null || seriesId == null || seriesName == null) {
                Log.d(TAG, "No data - showing placeholder")
                val views = RemoteViews(context.packageName, R.layout.widget_drama_placeholder)

                val launchIntent = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                if (launchIntent != null) {
                    // The widget id as request code keeps one PendingIntent per widget. With
                    // FLAG_UPDATE_CURRENT, a later update for the same id replaces the earlier
                    // intent.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "appWidgetManager.updateAppWidget called for id=$appWidgetId")
                return
            }

            val views = RemoteViews(context.packageName, R.layout.widget_drama)

            // Cover image is always visible.
            views.setViewVisibility(R.id.widget_cover_image, View.VISIBLE)

            // Series name
            views.setTextViewText(R.id.widget_series_name, seriesName)

            // Status label — use released label when episode is released
            val activeLabel = if (isReleased && !labelTextReleased.isNullOrEmpty()) labelTextReleased else labelText
            // The released label is used only when it is non-empty. Otherwise labelText is used,
            // and if that is empty too the label is hidden.
            if (!activeLabel.isNullOrEmpty()) {
                views.setViewVisibility(R.id.widget_premiere_label, View.VISIBLE)
                views.setTextViewText(R.id.widget_premiere_label, activeLabel)
                // These are Long literals because they exceed Int range. toInt() keeps the low 32
                // bits, which give the ARGB colour.
                val labelColor = if (isReleased) 0xFFFFD04F else 0xFFFFFFFF  // yellow vs white
                views.setTextColor(R.id.widget_premiere_label, labelColor.toInt())
            } else {
                views.setViewVisibility(R.id.widget_premiere_label, View.GONE)
            }

            // Status badge — shown when released
            if (!isReleased || badgeText.isNullOrEmpty()) {
                // The badge needs both a released state and non-empty text.
                views.setViewVisibility(R.id.widget_badge, View.GONE)
            } else {
                views.setViewVisibility(R.id.widget_badge, View.VISIBLE)
                views.setTextViewText(R.id.widget_badge, badgeText)
            }

            // Decode the cover image from its local file.
            // If missing/empty, fall back to a placeholder with the app icon.
            val rawBitmap = decodeCoverBitmap(cachedImagePath)
                ?: buildPlaceholderBitmap(context, 300, 441)

            // Pipeline: rounded corners + gradient border → slight rotation
            val cover = rotateBitmap(addRoundedCornersAndGradientBorder(rawBitmap, 30f, 6f), 5f)
            // A 5° turn enlarges the bitmap. A 300 x 441 cover becomes about 337 x 465 px, with
            // transparent corners.
            views.setImageViewBitmap(R.id.widget_cover_image, cover)

            // Watch button
            views.setViewVisibility(R.id.widget_watch_btn, View.VISIBLE)
            // The "Watch ▶" default applies only when the key is absent, not when it holds an
            // empty string.
            views.setTextViewText(R.id.widget_watch_btn, buttonText)

            // Click → open deep link
            val uri = Uri.parse(
                "exampleapp://data" +
                    "?action=navigateTo" +
                    "&provider=widget" +
                    "&screen=PLAYER" +
                    "&seriesId=$seriesId" +
                    "&type=${if (type == "premiere") "widget_new" else "widget_rec"}"
            )
            // setPackage limits resolution of this deep link to activities in this app.
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(context.packageName)
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "appWidgetManager.updateAppWidget called for id=$appWidgetId")
        }

        /**
         * Returns a new Bitmap rotated by [degrees] clockwise.
         * Creates the result via [Matrix] rotation so it's ready for
         * [RemoteViews.setImageViewBitmap].
         */
        private fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
            // Zero degrees returns the same instance, which is then not recycled.
            if (degrees == 0f) return source
            val matrix = Matrix().apply { postRotate(degrees) }
            val rotated = Bitmap.createBitmap(
                source, 0, 0, source.width, source.height, matrix, true,
            )
            // createBitmap can return the source itself. Recycling happens only when a new bitmap
            // was made.
            if (rotated != source) source.recycle()
            return rotated
        }

        /**
         * Decodes the cover image file into a Bitmap.
         * Returns null when the file doesn't exist or is unreadable.
         */
        private fun decodeCoverBitmap(path: String?): Bitmap? {
            if (path.isNullOrEmpty()) return null
            return try {
                val file = File(path)
                if (!file.exists()) return null
                val opts = BitmapFactory.Options().apply {
                    // Sampling by 2 halves each side before scaling. For example, 1200 x 1764
                    // decodes to 600 x 882, then scales to 300 x 441. Other aspect ratios are
                    // stretched to fit.
                    inSampleSize = 2
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // A file that cannot be decoded as an image yields null, which leads to the
                // placeholder.
                val raw = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return null
                // Scale to the cover size of 300 x 441 px
                val scaled = Bitmap.createScaledBitmap(raw, 300, 441, true)
                // createScaledBitmap returns the same instance when the size already matches, so
                // that bitmap must not be recycled.
                if (scaled != raw) raw.recycle()
                scaled
            } catch (e: Exception) {
                Log.e(TAG, "decodeCoverBitmap failed: ${e.message}", e)
                null
            }
        }

        /**
         * Builds a Bitmap with a solid dark background and the app icon
         * drawn in the center. Sized to match the real cover (width x height px).
         */
        private fun buildPlaceholderBitmap(context: Context, width: Int, height: Int): Bitmap {
            val placeholder = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(placeholder)

            // Solid dark-blue background
            canvas.drawColor(0xFF1A1F4F.toInt())

            // Draw the app icon centred
            val iconDrawable = ContextCompat.getDrawable(context, R.drawable.widget_app_icon)
            if (iconDrawable != null) {
                // For a 300 x 441 placeholder the icon is 114 px, placed at left 93 and top 163.
                val iconSize = (width * 0.38f).toInt()
                val left = (width - iconSize) / 2
                val top = (height - iconSize) / 2
                iconDrawable.setBounds(left, top, left + iconSize, top + iconSize)
                // 217 / 255 is about 0.85.
                iconDrawable.alpha = 217  // ~0.85 opacity
                iconDrawable.draw(canvas)
            }

            return placeholder
        }

        /**
         * Applies a rounded-corner clip mask to [source] and draws a gradient
         * stroke border on top. Returns a new ARGB_8888 bitmap where the four
         * corners are fully transparent — ready for [RemoteViews.setImageViewBitmap].
         *
         * @param source        The raw cover bitmap.
         * @param cornerRadius  Corner radius in pixels.
         * @param borderWidth   Stroke width in pixels.
         */
        private fun addRoundedCornersAndGradientBorder(
            source: Bitmap,
            cornerRadius: Float,
            borderWidth: Float,
        ): Bitmap {
            val w = source.width.toFloat()
            val h = source.height.toFloat()

            // Pixels outside the rounded clip stay at the new bitmap's transparent default.
            val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)

            // ── 1. Rounded-corner clip mask ──────────────────────────────────
            val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

            val clipPath = Path().apply {
                addRoundRect(RectF(0f, 0f, w, h), cornerRadius, cornerRadius, Path.Direction.CW)
            }
            // The clip is restored before the border is drawn, so only the image is masked.
            canvas.save()
            canvas.clipPath(clipPath)
            canvas.drawBitmap(source, 0f, 0f, imagePaint)
            canvas.restore()

            // ── 2. Gradient stroke border ────────────────────────────────────
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = borderWidth
                isFilterBitmap = true
                // The gradient runs diagonally from the top-left corner to the bottom-right
                // corner.
                shader = LinearGradient(
                    0f, 0f, w, h,
                    intArrayOf(
                        0xFFE8EEFF.toInt(),  // top-left:  pale lavender
                        0xFF5060C5.toInt(),  // bottom-right: blue
                    ),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }

            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // border inside the bitmap. A 6 px border gives a rect of 3..297 x 3..438 on a 300 x
            // 441 cover.
            val inset = borderWidth / 2f
            canvas.drawRoundRect(
                RectF(inset, inset, w - inset, h - inset),
                cornerRadius,
                cornerRadius,
                borderPaint,
            )

            return result
        }
    }
}
