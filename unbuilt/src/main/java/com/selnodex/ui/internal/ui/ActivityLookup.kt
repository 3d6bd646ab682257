/*
 * Supplies the Activity behind a context on demand, throwing if getActivityOrNull yields null.
 */
package com.selnodex.ui.internal.ui

import android.app.Activity
import android.content.Context
import com.selnodex.ui.internal.utils.getActivityOrNull

private class ActivityLookup(
    val context: Context,
): (() -> Activity) {
    override fun invoke(): Activity = getActivityOrNull(context)!!
}
