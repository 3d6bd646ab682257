package com.minolin.tapsdk.internal

import android.content.Context
import androidx.startup.Initializer

/**
 * Declares no prerequisite initializers; create builds AppContextInstaller from the given
 * context.
 */
internal class SdkInitializer : Initializer<Any> {
    override fun create(context: Context) = AppContextInstaller(context)
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
