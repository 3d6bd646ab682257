package com.minolin.tapsdk.internal

import android.content.Context
import androidx.startup.Initializer

/**
 * Declares no prerequisite initializers; create builds NotificationEventType from the given
 * context.
 */
internal class SdkInitializer : Initializer<Any> {
    override fun create(context: Context) = NotificationEventType(context)
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
