/*
 * Recenters and repositions a dp-based frame in place, only on devices with a hinge angle sensor.
 * On other devices the frame is left untouched. All screen metrics come from the system Resources,
 * not from the activity.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import com.minolin.tapsdk.internal.models.configuration.Frame
import com.minolin.tapsdk.internal.utils.DeviceUtils

/**
 * Helper for WebView layout adjustments.
 */
abstract class WebViewLayoutHelper {
    companion object {
        fun adjustFrameForScreen(context: Activity, frame: Frame, portraitY: Float?, landscapeY: Float?) {
            if (!DeviceUtils.hasHingeAngleSensor(context)) return

            val screenWidthDp = (Resources.getSystem().displayMetrics.widthPixels /
                Resources.getSystem().displayMetrics.density).toInt()
            // For example, a 400 dp wide screen and a 320 dp frame give x = 40. A null width gives
            // x = 200, the screen's center.
            frame.x = (screenWidthDp - (frame.width ?: 0F)) / 2

            frame.y = if (DeviceUtils.isTabletScreen()) {
                portraitY
            } else {
                if (Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitY
                } else {
                    landscapeY
                }
            }

            if (frame.x != null &&
                frame.y != null &&
                frame.width != null &&
                frame.height != null
            ) {
                val screenHeightDp = (Resources.getSystem().displayMetrics.heightPixels /
                    Resources.getSystem().displayMetrics.density)
                // A frame under 100 dp tall whose top sits below mid-screen moves to 90% of the
                // screen height. On an 800 dp screen, y becomes 720.
                if (frame.height!! < 100 && frame.y!! > screenHeightDp / 2) {
                    frame.y = (Resources.getSystem().displayMetrics.heightPixels * 0.9F) /
                        Resources.getSystem().displayMetrics.density
                }
            }
        }
    }
}
