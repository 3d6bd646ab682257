/*
 * Wraps a fixed Context in a no-argument function that returns it on every call.
 */
package com.selnodex.ui.internal.ui

import android.content.Context

internal class ActivityContextProvider(
    private val context: Context,
) : () -> Context {
    override fun invoke(): Context = context
}
