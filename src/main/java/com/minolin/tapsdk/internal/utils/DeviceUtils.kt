/*
 * Screen and hardware probes built on the system display metrics and package features.
 * getScreenSize combines the fold and tablet checks to choose which dimensions to report, in
 * density-independent units.
 */
package com.minolin.tapsdk.internal.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal object DeviceUtils {
    /**
     * A screen counts as tablet-like when its short side is more than 70% of its long side. For
     * example, 1600x1200 gives 1200 > 1120, which is true, and 1080x2400 gives 1080 > 1680, which
     * is false.
     */
    fun isTabletScreen(): Boolean {
        return when {
            //wide
            Resources.getSystem().displayMetrics.widthPixels > Resources.getSystem().displayMetrics.heightPixels ->
                Resources.getSystem().displayMetrics.heightPixels > Resources.getSystem().displayMetrics.widthPixels * 0.7f
            //tall
            else -> Resources.getSystem().displayMetrics.widthPixels > Resources.getSystem().displayMetrics.heightPixels * 0.7f
        }
    }

    fun hasHingeAngleSensor(context: Context): Boolean {
        // The hinge-angle feature is queried only on API 30 and up; earlier versions and any
        // thrown exception give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            kotlin.runCatching {
                return when {
                    context.packageManager.hasSystemFeature("android.hardware.sensor.hinge_angle") -> true
                    else -> false
                }
            }
        }
        return false
    }

    /**
     * Returns "WxH" with both values divided by density, as Float strings; for example, 1080x2400
     * at density 2.625 gives about 411.4x914.3. The foldable branch puts height first and uses
     * half the width, divided as integers before scaling.
     */
    fun getScreenSize(context: Context): String {
        return (when {
            hasHingeAngleSensor(context) && isTabletScreen() -> {
                // on a foldable, report half of the width
                "${Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density}x${(Resources.getSystem().displayMetrics.widthPixels / 2) / Resources.getSystem().displayMetrics.density}"
            }
            else -> "${Resources.getSystem().displayMetrics.widthPixels / Resources.getSystem().displayMetrics.density}x${Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density}"
        })
    }

    /**
     * Reads a resource boolean, whose value follows the resource qualifiers of the activity's
     * configuration; a missing resource or any other failure gives false.
     */
    fun isLargeScreenDevice(context: TRWebViewActivity): Boolean {
        kotlin.runCatching {
            return context.resources.getBoolean(R.bool.isLargeScreenDevice)
        }
        return false
    }
}
