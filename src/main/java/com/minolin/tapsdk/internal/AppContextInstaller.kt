/*
 * Building the installer stores the application context, not the context passed in, in
 * SdkController, so no activity is held by it.
 */
package com.minolin.tapsdk.internal

import android.content.Context

/**
 * What SdkInitializer builds at app start: it hands the application context to the SDK, so
 * MinoLin.initialize without a context can run.
 */
internal class AppContextInstaller(context: Context) {
    init {
        SdkController.appContext = context.applicationContext
    }
}
