package com.minolin.tapsdk.internal

import android.content.Intent
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal class WebViewLauncher {
    fun run() {
        // The web view opens when a dialog is present or the config status code is 0
        MinoLin.rootConfig.also { rootConfig ->
            when {
                (rootConfig?.dialog != null) -> Unit
                (rootConfig == null) -> {
                    // Without a dialog, a missing config, missing status or non-zero code hands
                    // off to presentConfiguration and returns before any launch.
                    MinoLin.presentConfiguration()
                    return
                }
                (rootConfig.configStatus == null) -> {
                    MinoLin.presentConfiguration()
                    return
                }
                ((rootConfig.configStatus?.code == null) ||
                        (rootConfig.configStatus?.code != 0)) -> {
                    MinoLin.presentConfiguration()
                    return
                }
            }
        }
        MinoLin.pendingIntent =
            Intent(MinoLin.appContext, TRWebViewActivity::class.java)
                .putExtra("configuration", MinoLin.configJson)
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        MinoLin.pendingIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MinoLin.appContext?.startActivity(MinoLin.pendingIntent)
    }
}
