/*
 * Helpers that let an activity show over the lock screen and report device memory. Both catch
 * every Throwable, so callers never get an exception: the first at most writes a debug log, and
 * the second returns null.
 */
package com.minolin.tapsdk.internal.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.WindowManager
import com.minolin.tapsdk.internal.state.LogLevel

internal object ActivityUtils {
    fun allowShowFromLockscreen(logTag: String, activity: Activity) {
        try {
            // API 27 and up uses the activity's own lock-screen methods. Older versions add
            // deprecated window flags instead, which also keep the screen on while this window is
            // visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(true)
                activity.setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION") activity.window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                )
                // Not needed for Android >= SDK 27
                @Suppress("DEPRECATION") activity.window.addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                )
            }
        } catch (t: Throwable) {
            // Failures are logged only at DEBUG level and otherwise pass silently.
            if (LogSettings.logLevel == LogLevel.DEBUG) Log.e(
                "[TR] $logTag", "allowShowFromLockscreen failed", t
            )
        }
    }

    // returns Array<String>? of [<total memory in mb>, <used memory in mb>]
    fun getMemoryUsage(context: Context): Array<String>? {
        return try {
            val service = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            service.getMemoryInfo(memoryInfo)
            // 1048576 is 1024 × 1024, so availMem 2147483648 gives 2048.0. The values stay Double,
            // so both strings carry a decimal part, and used memory is total minus available.
            val availableMegs = memoryInfo.availMem / 1048576.00
            val totalMegs = memoryInfo.totalMem / 1048576.00
            arrayOf(totalMegs.toString(), (totalMegs - availableMegs).toString())
        } catch (t: Throwable) {
            null
        }
    }
}
