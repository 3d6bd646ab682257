package com.minolin.tapsdk.internal

import android.content.Intent
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal class WebViewLauncher {
    fun run() {
        // The web view opens when a dialog is present or the navigation bar's code is 0
        SdkController.rootConfig.also { rootConfig ->
            when {
                (rootConfig?.dialog != null) -> Unit
                (rootConfig == null) -> {
                    // Without a dialog, a missing config, missing navigation bar or non-zero code
                    // hands off to SdkController.present and returns before any launch.
                    SdkController.present()
                    return
                }
                (rootConfig.navigationBar == null) -> {
                    SdkController.present()
                    return
                }
                ((rootConfig.navigationBar?.code == null) ||
                        (rootConfig.navigationBar?.code != 0)) -> {
                    SdkController.present()
                    return
                }
            }
        }
        SdkController.surveyWallIntent =
            Intent(SdkController.appContext, TRWebViewActivity::class.java)
                .putExtra("configuration", SdkController.configurationJson)
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        SdkController.surveyWallIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        SdkController.appContext?.startActivity(SdkController.surveyWallIntent)
    }
}
