package com.minolin.tapsdk.internal

import android.content.Context
import androidx.startup.Initializer

/**
 * Declares no prerequisite initializers; create hands the application context to the SDK, so
 * MinoLin.initialize without a context can run.
 */
internal class SdkInitializer : Initializer<Any> {
    override fun create(context: Context): Any = context.applicationContext.also { SdkController.appContext = it }
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
