/*
 * Asks the user for the post-notification permission through the last tracked activity. Nothing
 * happens if that activity is gone or destroyed, if the permission is already granted, or below
 * Android 13 (TIRAMISU); otherwise loadPermissionState runs with a NotificationPermissionRequester
 * on an IO coroutine.
 */
package com.minolin.tapsdk.internal.callback

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.notifications.loadPermissionState
import com.minolin.tapsdk.internal.notifications.NotificationDeviceLogger
import com.minolin.tapsdk.internal.notifications.NotificationPermissionRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RequestPostNotificationPermission : () -> Unit {
    override fun invoke() {
        val activity = SdkController.lifecycleObserver.lastActivityRef?.get() ?: return
        if (!activity.isDestroyed) {
            try {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ) {
                    val handler = NotificationPermissionRequester(activity)
                    // The scope is created here and kept by no one, so nothing cancels this work
                    // if the activity is destroyed later.
                    CoroutineScope(Dispatchers.IO).launch {
                        loadPermissionState(activity, handler)
                    }
                }
            } catch (e:Throwable){
                // Failures, including from building the requester, are only logged with device
                // info, so the caller never sees an exception.
                NotificationDeviceLogger.logWithDeviceInfo("requestPostNotificationPermissions " + e)
            }
        }
    }
}
