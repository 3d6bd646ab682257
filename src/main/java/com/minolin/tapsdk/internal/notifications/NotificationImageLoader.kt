package com.minolin.tapsdk.internal.notifications

import android.content.res.Resources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the image only when both the image and the screen are portrait. Setting startTime and
 * imageShown ends the runner's wait and starts its 2 s display timer.
 */
suspend fun loadNotificationImage(activity: TRNotificationActivity) = activity.notificationItem?.let { item ->
    item.imageUrl?.let { imageUrl ->
        if (imageUrl.isNotBlank()) {
            val imgBitmap = NotificationUtils.loadBitmap(activity, imageUrl)
            // loadBitmap may do network IO on the caller's thread. Only the view updates switch to
            // Main.
            withContext(Dispatchers.Main) {
                if (imgBitmap != null) {
                    if (imgBitmap.height >= imgBitmap.width &&
                        Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels) {
                        // Pixel size is scaled by density, so a 300 px image at density 2.0 gets a
                        // minimum of 600.
                        val heightPx = imgBitmap.height * activity.resources.displayMetrics.density
                        val widthPx = imgBitmap.width * activity.resources.displayMetrics.density
                        activity.imageView?.minimumHeight = heightPx.toInt()
                        activity.imageView?.minimumWidth = widthPx.toInt()
                        activity.imageView?.setImageBitmap(imgBitmap)
                        activity.startTime = System.currentTimeMillis()
                        activity.imageShown = true
                    }
                }
            }
        }
    }
}
